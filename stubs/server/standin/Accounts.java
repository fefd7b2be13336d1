// Stand-in for the platform server: the sign-in service's accounts and auth tokens, the
// entitlements a test grants (the billing side answers unpaid otherwise) and the voucher codes a
// test sets. Accounts are the one listed in stubs/data/catalogue.json plus those registered.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

final class Accounts {

    static final class Account {
        int id;
        String username;
        String password;
        String email;
        String forename;
        String lastname;
        final Set<String> entitled = new LinkedHashSet<String>();
    }

    private final Map<String, Account> byUserName = new LinkedHashMap<String, Account>();
    private final Map<String, Account> byToken = new HashMap<String, Account>();
    private final Map<String, List<String>> vouchers = new HashMap<String, List<String>>();

    Accounts(JsonNode listed) {
        for (JsonNode a : listed) {
            Account account = new Account();
            account.id = a.get("id").asInt();
            account.username = a.get("username").asText();
            account.password = a.get("password").asText();
            account.email = a.get("email").asText();
            account.forename = a.get("forename").asText();
            account.lastname = a.get("lastname").asText();
            byUserName.put(account.username, account);
        }
    }

    synchronized Account find(String username) {
        return username == null ? null : byUserName.get(username);
    }

    synchronized Account findByEmail(String email) {
        for (Account account : byUserName.values()) {
            if (account.email.equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    synchronized Account byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    /** A new token for the account, as a sign-in or a registration hands out. */
    synchronized String issueToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        byToken.put(token, account);
        return token;
    }

    synchronized Account register(String username, String password, String email, String forename, String lastname) {
        int id = 0;
        for (Account a : byUserName.values()) id = Math.max(id, a.id);
        Account account = new Account();
        account.id = id + 1;
        account.username = username;
        account.password = password;
        account.email = email;
        account.forename = forename;
        account.lastname = lastname;
        byUserName.put(username, account);
        return account;
    }

    synchronized void update(Account account, String email, String password) {
        account.email = email;
        if (password != null && !password.isEmpty()) account.password = password;
    }

    synchronized boolean isEntitled(Account account, String productName) {
        return account != null && account.entitled.contains(productName);
    }

    synchronized List<String> entitlements(Account account) {
        return new ArrayList<String>(account.entitled);
    }

    synchronized void grant(Account account, List<String> productNames) {
        account.entitled.addAll(productNames);
    }

    synchronized void setVoucher(String code, List<String> productNames) {
        vouchers.put(code, new ArrayList<String>(productNames));
    }

    synchronized List<String> voucher(String code) {
        return vouchers.get(code);
    }

    /** "user" of a sign-in answer: Base64 of {"id":n,...}. */
    static String encodedUser(Account account) {
        ObjectNode user = JsonNodeFactory.instance.objectNode();
        user.put("id", account.id);
        user.put("username", account.username);
        user.put("email", account.email);
        user.put("forename", account.forename);
        user.put("lastname", account.lastname);
        return Base64.getEncoder().encodeToString(PlatformServer.json(user).getBytes(StandardCharsets.UTF_8));
    }
}
