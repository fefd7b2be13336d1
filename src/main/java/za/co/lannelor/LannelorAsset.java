/*
 * Models one catalogue item. Its snake_case fields map to its JSON keys, while assetFile is
 * excluded from JSON and is filled in only by loadDownloadedAsset or the setter. Identity rests on
 * the product id compared without regard to case: equals, hashCode and compareTo all lowercase or
 * case-fold it. loadDownloadedAsset derives a folder and file name from the asset URL's extension
 * and the title, then asks a file downloader to find the local copy. Purchase state combines a
 * local flag with the store manager's entitlements, and the in-app id falls back to the product
 * id.
 */
package za.co.lannelor;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

import za.co.lannelor.downloaders.LannelorFileDownloader;
import za.co.lannelor.helpers.SettingsHelper;

public class LannelorAsset implements Comparable<LannelorAsset>
{

    private int id;

    private String title;
    private String product_id;
    private String product_reference_code;

    private String asset_url;

    /**
     * Kept as text exactly as received, not parsed into a number.
     */
    private String asset_file_size;

    private String asset_sha256;

    private String jacket_image;

    private String preview_url;

    private String preview_jacket_image;

    private String authors;

    private String category;

    private String language;

    private String edition;

    private String publisher;

    private String print_length;

    private String copyright;

    private String magazine_type;

    private String description;

    private boolean search_enabled;

    private boolean double_page_mode_on_first_page = false;

    private boolean paidProduct;

    private boolean purchased;

    private double google_price;

    /**
     * Optional; getIapId substitutes the product id while this is null.
     */
    private String iapId;

    @JsonIgnore
    private File assetFile;

    public File getAssetFile()
    {
        return assetFile;
    }

    public void setAssetFile(File assetFile)
    {
        this.assetFile = assetFile;
    }

    public String getProduct_id()
    {
        return product_id;
    }

    public void setProduct_id(String product_id)
    {
        this.product_id = product_id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getAsset_url()
    {
        return asset_url;
    }

    public void setAsset_url(String asset_url)
    {
        this.asset_url = asset_url;
    }

    public String getAsset_file_size()
    {
        return asset_file_size;
    }

    public void setAsset_file_size(String asset_file_size)
    {
        this.asset_file_size = asset_file_size;
    }

    public String getAsset_sha256()
    {
        return asset_sha256;
    }

    public void setAsset_sha256(String asset_sha256)
    {
        this.asset_sha256 = asset_sha256;
    }

    public String getJacket_image()
    {
        return jacket_image;
    }

    public void setJacket_image(String jacket_image)
    {
        this.jacket_image = jacket_image;
    }

    public String getPreview_url()
    {
        return preview_url;
    }

    public void setPreview_url(String preview_url)
    {
        this.preview_url = preview_url;
    }

    public String getPreview_jacket_image()
    {
        return preview_jacket_image;
    }

    public void setPreview_jacket_image(String preview_jacket_image)
    {
        this.preview_jacket_image = preview_jacket_image;
    }

    public String getAuthors()
    {
        return authors;
    }

    public void setAuthors(String authors)
    {
        this.authors = authors;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public String getEdition()
    {
        return edition;
    }

    public void setEdition(String edition)
    {
        this.edition = edition;
    }

    public String getPublisher()
    {
        return publisher;
    }

    public void setPublisher(String publisher)
    {
        this.publisher = publisher;
    }

    public String getPrint_length()
    {
        return print_length;
    }

    public void setPrint_length(String print_length)
    {
        this.print_length = print_length;
    }

    public String getCopyright()
    {
        return copyright;
    }

    public void setCopyright(String copyright)
    {
        this.copyright = copyright;
    }

    public boolean isDouble_page_mode_on_first_page()
    {
        return double_page_mode_on_first_page;
    }

    public void setDouble_page_mode_on_first_page(
            boolean double_page_mode_on_first_page)
    {
        this.double_page_mode_on_first_page = double_page_mode_on_first_page;
    }

    public boolean isSearch_enabled()
    {
        return search_enabled;
    }

    public void setSearch_enabled(boolean search_enabled)
    {
        this.search_enabled = search_enabled;
    }

    public String getMagazine_type()
    {
        return magazine_type;
    }

    public void setMagazine_type(String magazine_type)
    {
        this.magazine_type = magazine_type;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isPaidProduct()
    {
        return paidProduct;
    }

    public void setPaidProduct(boolean paidProduct)
    {
        this.paidProduct = paidProduct;
    }

    @Override
    public int compareTo(LannelorAsset asset)
    {
        // Both ids must be non-null, since StringUtils.lowerCase returns null for null and the
        // comparison would then throw. For example, ABC against abd compares abc with abd and
        // gives a negative result.
        return StringUtils.lowerCase(this.getProduct_id()).compareTo(StringUtils.lowerCase((asset.getProduct_id())));
    }

    public void loadDownloadedAsset()
    {
        // The extension is everything after the last dot, lowercased: a URL ending in book.EPUB
        // gives epub. A URL with no dot yields the whole URL lowercased, which falls to the
        // title-plus-extension branch. asset_url must be non-null.
        String fileExt = StringUtils.lowerCase(getAsset_url().substring(getAsset_url().lastIndexOf(".") + 1));

        File assetsFolder;
        String fileName;

        // External ePubs are looked up by product id alone. Internal files use the title, with the
        // extension appended for every type except snap.
        if (SettingsHelper.isSaveEpubsToExternalStorage() && StringUtils.equals(fileExt, "epub"))
        {
            assetsFolder = new File(LannelorApplication.getInstance().getExternalEpubsDir());
            fileName = this.getProduct_id();
        } else
        {
            assetsFolder = new File(LannelorApplication.getInstance().getInternalFilesDir());
            // For a title of A/B and a pdf URL the name becomes Afs_B.pdf; a snap file with that
            // title is looked up as Afs_B.
            if (StringUtils.equals(fileExt, "snap"))
                fileName = LannelorAsset.sanitizeFileName(this.getTitle());
            else
                fileName = LannelorAsset.sanitizeFileName(this.getTitle() + "." + fileExt);
        }

        LannelorFileDownloader downloader = new LannelorFileDownloader();
        // When the helper returns null, the previous assetFile is left as it was rather than
        // cleared.
        File assetFile = downloader.findDownloadedFileHelper(assetsFolder, fileName, this.getTitle());
        if (assetFile != null)
        {
            this.setAssetFile(assetFile);
        }
    }

    public boolean isShowPrice()
    {
        // True only when SettingsHelper.isStore is true, the product is paid and isPurchased is
        // false.
        return SettingsHelper.isStore() && isPaidProduct() && !isPurchased();
    }

    public boolean isEntitled()
    {
        return LannelorApplication.getInstance().getStoreManager().haveEntitledProduct(getProduct_id());
    }

    public boolean isPurchased()
    {
        // Unlike isEntitled, this also returns true when the local purchased flag is set, even if
        // the store manager has no entitlement for the product id.
        return purchased || LannelorApplication.getInstance().getStoreManager().haveEntitledProduct(getProduct_id());
    }

    public void setPurchased(boolean purchased)
    {
        this.purchased = purchased;
    }

    public double getGoogle_price()
    {
        return google_price;
    }

    public void setGoogle_price(double google_price)
    {
        this.google_price = google_price;
    }

    public String getIapId()
    {
        return iapId != null ? iapId : getProduct_id();
    }

    public void setIapId(String iapId)
    {
        this.iapId = iapId;
    }

    public String getFullIapId()
    {
        // Returns null when getIapId is blank, which includes an empty stored in-app id even if
        // the product id is set. Otherwise, with an application id of com.example.reader and an
        // in-app id of Book1, the result is com.example.reader.nciap.book1.
        if (StringUtils.isBlank(getIapId()))
        {
            return null;
        } else
        {
            String lIAPId = StringUtils.lowerCase(getIapId());
            if (StringUtils.isBlank(lIAPId))
                lIAPId = StringUtils.lowerCase(getProduct_id());
            return SettingsHelper.getApplicationId() + ".nciap." + lIAPId;
        }
    }

    @Override
    public boolean equals(Object asset)
    {
        // Compares product ids ignoring case, so two assets with null ids are equal. The argument
        // must be a LannelorAsset, since it is cast directly.
        return StringUtils.equalsIgnoreCase(getProduct_id(), ((LannelorAsset) asset).getProduct_id());
    }

    /**
     * ObjectUtils.hashCode gives 0 for a null id, which matches equals treating two null ids as
     * equal.
     */
    @Override
    public int hashCode()
    {
        // Consistent with equals: the product id, lowercased
        return ObjectUtils.hashCode(StringUtils.lowerCase(getProduct_id(), Locale.ENGLISH));
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getProduct_reference_code()
    {
        return product_reference_code;
    }

    public void setProduct_reference_code(String product_reference_code)
    {
        this.product_reference_code = product_reference_code;
    }

    public static String sanitizeFileName(String fileName)
    {
        // replaceAll treats its first argument as a regex, but a slash has no special meaning
        // there, so each slash becomes fs_. fileName must be non-null.
        return fileName.replaceAll("/", "fs_");
    }
}
