/*
 * Builds a full-screen tabbed dialog listing a book's table of contents, PDF outline sections,
 * notes and highlights, bookmarks and an About panel, and moves the open reader to the entry the
 * user taps. init must run once after construction and before the dialog is shown. It stores
 * whichever reader host is non-null, sorts the highlight lists, inflates the layout, binds one
 * BaseAdapter per list and wires click handlers that navigate and then dismiss. The host fields
 * decide behaviour throughout: a PDF activity takes precedence over an EPUB activity, which takes
 * precedence over a reading fragment, and each handler and the notes adapter branch on those same
 * fields. showDetailView fills the About tab from the user manager's current asset.
 */
package za.co.lannelor.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.SpannableString;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.nightwhistler.pageturner.activity.ReadingFragment;
import net.nightwhistler.pageturner.tasks.SearchTextTask;

import org.apache.commons.lang.StringUtils;

import pdftron.PDF.Action;
import pdftron.PDF.Bookmark;

import za.co.lannelor.R;
import za.co.lannelor.LannelorApplication;
import za.co.lannelor.LannelorAsset;
import za.co.lannelor.activities.EpubReaderActivity;
import za.co.lannelor.activities.ViewPDFCtrlActivity;
import za.co.lannelor.domain.Note;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.TocEntry;
import za.co.lannelor.helpers.SettingsHelper;

/**
 * The adapters are inner classes so they can use the dialog's getLayoutInflater() and read its
 * host and list fields directly.
 */
public class ContentsTabbedDialog extends Dialog {
    private List<TocEntry> tocList;
    private List<LannelorHighlight> highlights;
    private ArrayList<Bookmark> sections;
    private List<LannelorBookmark> bookmarks;
    /**
     * Starts as an empty list so the notes adapter can index it before init replaces it; in
     * reading-fragment mode the order of this list, not of highlights, drives the notes rows.
     */
    private List<SearchTextTask.SearchResult> reflowableNotesAndHighlights = new ArrayList<SearchTextTask.SearchResult>();
    /**
     * Set by init from the first non-null host and null until then; init dereferences it at once,
     * so at least one host must be passed.
     */
    private Activity activity = null;
    private LayoutInflater inflater;
    private ViewPDFCtrlActivity viewPDFCtrlActivity;
    private EpubReaderActivity epubReaderActivity;
    private ReadingFragment readingFragment;
    private TableOfContentsAdapter tableOfContentsAdapter = null;
    private SectionsAdapter sectionsAdapter = null;
    private NotesAndHighlightsAdapter notesAndHighlightsAdapter = null;
    private BookmarksAdapter bookmarksAdapter = null;

    /**
     * Only passes the context on; nothing is usable until init has run.
     */
    public ContentsTabbedDialog(Context context) {
        super(context);
    }

    /**
     * Null lists become empty lists here, so later code, including the tab-hiding checks, only has
     * to test size. The lists passed in are kept as given, and the two highlight lists are sorted
     * in place, so the caller's lists change order too.
     */
    public void init(EpubReaderActivity epubReaderActivity, ViewPDFCtrlActivity viewPDFCtrlActivity, ReadingFragment readingFragment, List<TocEntry> tocList, ArrayList<Bookmark> sections, List<LannelorHighlight> highlights, List<LannelorBookmark> bookmarks, List<SearchTextTask.SearchResult> reflowableNotesAndHighlights) {
        this.viewPDFCtrlActivity = viewPDFCtrlActivity;
        this.epubReaderActivity = epubReaderActivity;
        this.readingFragment = readingFragment;
        this.tocList = tocList == null ? new ArrayList<TocEntry>() : tocList;
        this.sections = sections == null ? new ArrayList<Bookmark>() : sections;
        this.highlights = highlights == null ? new ArrayList<LannelorHighlight>() : highlights;
        this.bookmarks = bookmarks == null ? new ArrayList<LannelorBookmark>() : bookmarks;
        this.reflowableNotesAndHighlights = reflowableNotesAndHighlights == null ? new ArrayList<SearchTextTask.SearchResult>() : reflowableNotesAndHighlights;

        // Sorted by the elements' own compareTo; row positions and click positions both index
        // these sorted lists, so they stay aligned.
        Collections.sort(this.highlights);
        Collections.sort(this.reflowableNotesAndHighlights);

        // The chosen host supplies the context for inflation and display size; with a fragment the
        // activity comes from getActivity(), which is null when the fragment is not attached.
        if (viewPDFCtrlActivity != null) {
            this.activity = viewPDFCtrlActivity;
        } else if (epubReaderActivity != null) {
            this.activity = epubReaderActivity;
        } else if (readingFragment != null) {
            this.activity = readingFragment.getActivity();
        }

        // This field must be set before showDetailView runs below, because that method inflates
        // the About panel with it.
        this.inflater = (LayoutInflater) this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Pins the dialog window to the top-left origin; the display size is read first so the
        // inflated layout can be given it as its minimum size.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        Display mDisplay = this.activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        mDisplay.getSize(point);
        int deviceWidth = point.x;
        int deviceHeight = point.y;

        params.x = 0;
        params.y = 0;
        getWindow().setAttributes(params);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root element's own layout params are not applied; the
        // minimum width and height set next make it at least screen-sized.
        View layout = inflater.inflate(R.layout.contents_tabbed_view, null);

        //scale it to screen size
        layout.setMinimumWidth(deviceWidth);
        layout.setMinimumHeight(deviceHeight);

        // Copies the current attributes, including the x and y set above, then makes the window
        // fill its parent in both directions.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        setContentView(layout);

        // These same ids are given to the TabHost below as the content of each tab.
        final ListView tableOfContentsTab = (ListView) findViewById(R.id.asset_table_of_contents);
        final ListView sectionsTab = (ListView) findViewById(R.id.asset_pdf_sections);
        final ListView notesAndHighlightsTab = (ListView) findViewById(R.id.asset_notes_highlights);
        final ListView bookmarksTab = (ListView) findViewById(R.id.asset_bookmarks);
        // Long presses on bookmark rows open a context menu through the dialog's context-menu
        // callbacks.
        registerForContextMenu(bookmarksTab);

        //Details tab
        final RelativeLayout detailsTab = (RelativeLayout) findViewById(R.id.asset_detail_view);
        // Runs before the adapters are bound, so the About tab is filled even when every list is
        // empty; it adds nothing when no asset is current.
        showDetailView(detailsTab);

        tableOfContentsAdapter = new TableOfContentsAdapter(this.activity, this.tocList);
        tableOfContentsTab.setAdapter(tableOfContentsAdapter);

        sectionsAdapter = new SectionsAdapter(this.activity, this.sections);
        sectionsTab.setAdapter(sectionsAdapter);

        notesAndHighlightsAdapter = new NotesAndHighlightsAdapter(this.activity, this.highlights);
        notesAndHighlightsTab.setAdapter(notesAndHighlightsAdapter);

        bookmarksAdapter = new BookmarksAdapter(this.activity, this.bookmarks);
        bookmarksTab.setAdapter(bookmarksAdapter);

        // Acts only when there is no PDF host: an EPUB host jumps to the entry, and a fragment
        // host navigates by the entry's href. With a PDF host a click neither navigates nor
        // dismisses.
        tableOfContentsTab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                TocEntry entry = ContentsTabbedDialog.this.tocList.get(position);
                if (ContentsTabbedDialog.this.viewPDFCtrlActivity == null) {
                    if (ContentsTabbedDialog.this.epubReaderActivity != null) {
                        ContentsTabbedDialog.this.epubReaderActivity.readTo(entry, true);
                    } else if (ContentsTabbedDialog.this.readingFragment != null)
                        ContentsTabbedDialog.this.readingFragment.getBookView().navigateTo(entry.getHref());

                    dismiss();
                }
            }
        });

        // Only outline entries whose action is a GoTo move a PDF host, using the destination
        // page's index. Any other action, any other host or any exception leaves the page alone,
        // and the dialog is dismissed in every case.
        sectionsTab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                try {
                    Bookmark bookmark = ContentsTabbedDialog.this.sections.get(position);
                    Action action = bookmark.getAction();
                    if (ContentsTabbedDialog.this.viewPDFCtrlActivity != null) {
                        if (action.getType() == Action.e_GoTo)
                            ContentsTabbedDialog.this.viewPDFCtrlActivity.getmPDFView().setCurrentPage(action.getDest().getPage().getIndex());
                    }
                } catch (Exception e) {}
                dismiss();
            }
        });

        // PDF and EPUB hosts jump to the page of the highlight at the row position. A fragment
        // host instead uses reflowableNotesAndHighlights at that position, the list its rows are
        // drawn from. A NullPointerException shows a toast, other failures are logged when they
        // carry a message, and the dialog closes either way.
        notesAndHighlightsTab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                try {
                    if (ContentsTabbedDialog.this.viewPDFCtrlActivity != null) {
                        ContentsTabbedDialog.this.viewPDFCtrlActivity.getmPDFView().setCurrentPage(ContentsTabbedDialog.this.highlights.get(position).getLocation().getPage());
                    }else if (ContentsTabbedDialog.this.epubReaderActivity != null)
                        ContentsTabbedDialog.this.epubReaderActivity.readTo(ContentsTabbedDialog.this.highlights.get(position).getLocation().getPage(), true);
                    else if (ContentsTabbedDialog.this.readingFragment != null){
                        ContentsTabbedDialog.this.readingFragment.getBookView().navigateBySearchResult(ContentsTabbedDialog.this.reflowableNotesAndHighlights.get(position));
                    }
                } catch (NullPointerException npe) {
                    Toast.makeText(getContext(), "The resource does not exist", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    if (!StringUtils.isBlank(e.getMessage())) {
                        Log.e("ContentsTabbedDialog", e.getMessage());
                    }
                }
                dismiss();
            }
        });

        // Bookmarks open at their stored page for PDF and EPUB hosts; a fragment host gets no
        // navigation, but the dialog still closes.
        bookmarksTab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                try {
                    if (ContentsTabbedDialog.this.viewPDFCtrlActivity != null) {
                        ContentsTabbedDialog.this.viewPDFCtrlActivity.getmPDFView().setCurrentPage(ContentsTabbedDialog.this.bookmarks.get(position).getPage());
                    }else if (ContentsTabbedDialog.this.epubReaderActivity != null) {
                        ContentsTabbedDialog.this.epubReaderActivity.readTo(ContentsTabbedDialog.this.bookmarks.get(position).getPage(), true);
                    }
                } catch (NullPointerException npe) {
                    Toast.makeText(getContext(), "The resource does not exist", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    if (!StringUtils.isBlank(e.getMessage())) {
                        Log.e("ContentsTabbedDialog", e.getMessage());
                    }
                }
                dismiss();
            }
        });

        // Now set up the TabHost
        TabHost tabs = (TabHost) findViewById(R.id.contents_tab_host);
        // setup() must be called before tabs are added when a TabHost is looked up by id rather
        // than hosted by a TabActivity.
        tabs.setup();

        // Tabs are added in a fixed order: 0 contents, 1 PDF sections, 2 notes, 3 bookmarks, 4
        // About. The visibility code below hides tabs by these indexes, so adding or reordering
        // tabs means updating both places.
        TabHost.TabSpec spec = tabs.newTabSpec("tab2");
        spec.setContent(R.id.asset_table_of_contents);
        spec.setIndicator("Table of Contents");
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tab2");
        spec.setContent(R.id.asset_pdf_sections);
        spec.setIndicator("Table of Contents");
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tab3");
        spec.setContent(R.id.asset_notes_highlights);
        spec.setIndicator("Notes & Highlights");
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tab4");
        spec.setContent(R.id.asset_bookmarks);
        spec.setIndicator("Bookmarks");
        tabs.addTab(spec);

        spec = tabs.newTabSpec("tab5");
        spec.setContent(R.id.asset_detail_view);
        spec.setIndicator("About");
        tabs.addTab(spec);

        // After init has run only the empty case can apply here. Hiding a tab hides its indicator.
        // When both contents and sections have entries, the sections tab is selected second and so
        // stays current.
        if (this.tocList == null || this.tocList.size() == 0) {
            tabs.getTabWidget().getChildAt(0).setVisibility(View.GONE);
        }else{
            tabs.setCurrentTab(0);
            tabs.getTabWidget().setCurrentTab (0);
        }

        if (this.sections == null || this.sections.size() == 0) {
            tabs.getTabWidget().getChildAt(1).setVisibility(View.GONE);
        }else{
            tabs.setCurrentTab(1);
            tabs.getTabWidget().setCurrentTab(1);
        }

        // The notes tab shows only for a signed-in user for whom SettingsHelper.isReader() is
        // true, and is hidden otherwise even when highlights exist.
        if (!LannelorApplication.getInstance().getUserManager().isUserSignedIn()) {
            tabs.getTabWidget().getChildAt(2).setVisibility(View.GONE);
        } else {
            if (!SettingsHelper.isReader()) {
                tabs.getTabWidget().getChildAt(2).setVisibility(View.GONE);
            }
        }

        // An empty bookmarks tab is hidden without changing which tab is current.
        if (this.bookmarks == null || this.bookmarks.size() == 0) {
            tabs.getTabWidget().getChildAt(3).setVisibility(View.GONE);
        }

        // Every indicator, hidden or not, must contain a TextView with id android.R.id.title, as
        // the default indicator does; that title is drawn in black.
        for (int i = 0; i < tabs.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(Color.BLACK);
        }
    }

    /**
     * Inflates the detail layout into the About tab and fills it from the current asset. Most text
     * fields follow one rule: a value is shown when it is non-null, non-empty and not the literal
     * string "null"; otherwise the value and its label are made invisible and given height 0, so
     * they take no vertical space. With no current asset the tab stays empty.
     */
    private void showDetailView(RelativeLayout layout) {
        LannelorAsset file = LannelorApplication.getInstance().getUserManager().getCurrentAsset();
        if (file != null) {
            View detailView = inflater.inflate(R.layout.detail_view, null);
            detailView.setId(2);

            LannelorImageView detailViewImage = (LannelorImageView) detailView.findViewById(R.id.detail_view_image);
            detailViewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            detailViewImage.setImageUrl(file.getJacket_image(), file.getAsset_url(), null);

            Button detailViewButton = (Button) detailView.findViewById(R.id.detail_view_download_button);
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            detailViewButton.setVisibility(View.INVISIBLE);

            TextView title = (TextView) detailView.findViewById(R.id.detail_view_title);
            // The title is hidden only when it is null or empty; a literal "null" title is
            // displayed as it is.
            if (file.getTitle() != null && file.getTitle().length() > 0) {
                title.setText(file.getTitle());
            } else {
                title.setVisibility(View.INVISIBLE);
                title.setHeight(0);
            }

            TextView category = (TextView) detailView.findViewById(R.id.detail_view_category);
            TextView categoryLabel = (TextView) detailView.findViewById(R.id.detail_view_category_label);
            // Category, authors, edition, language, publisher and pages below all use the same
            // three checks before showing a value.
            if (file.getCategory() != null && file.getCategory().length() > 0  && !StringUtils.equals(file.getCategory(), "null")) {
                category.setText(file.getCategory());
            } else {
                category.setVisibility(View.INVISIBLE);
                categoryLabel.setVisibility(View.INVISIBLE);
                category.setHeight(0);
                categoryLabel.setHeight(0);
            }

            TextView authors = (TextView) detailView.findViewById(R.id.detail_view_authors);
            TextView authorsLabel = (TextView) detailView.findViewById(R.id.detail_view_authors_label);
            if (file.getAuthors() != null && file.getAuthors().length() > 0  && !StringUtils.equals(file.getAuthors(), "null")) {
                authors.setText(file.getAuthors());
            } else {
                authors.setVisibility(View.INVISIBLE);
                authorsLabel.setVisibility(View.INVISIBLE);
                authors.setHeight(0);
                authorsLabel.setHeight(0);
            }

            TextView edition = (TextView) detailView.findViewById(R.id.detail_view_edition);
            TextView editionLabel = (TextView) detailView.findViewById(R.id.detail_view_edition_label);
            if (file.getEdition() != null && file.getEdition().length() > 0  && !StringUtils.equals(file.getEdition(), "null")) {
                edition.setText(file.getEdition());
            } else {
                edition.setVisibility(View.INVISIBLE);
                editionLabel.setVisibility(View.INVISIBLE);
                edition.setHeight(0);
                editionLabel.setHeight(0);
            }

            TextView language = (TextView) detailView.findViewById(R.id.detail_view_language);
            TextView languageLabel = (TextView) detailView.findViewById(R.id.detail_view_language_label);
            if (file.getLanguage() != null && file.getLanguage().length() > 0  && !StringUtils.equals(file.getLanguage(), "null")) {
                language.setText(file.getLanguage());
            } else {
                language.setVisibility(View.INVISIBLE);
                languageLabel.setVisibility(View.INVISIBLE);
                language.setHeight(0);
                languageLabel.setHeight(0);
            }

            TextView publisher = (TextView) detailView.findViewById(R.id.detail_view_publisher);
            TextView publisherLabel = (TextView) detailView.findViewById(R.id.detail_view_publisher_label);
            if (file.getPublisher() != null && file.getPublisher().length() > 0  && !StringUtils.equals(file.getPublisher(), "null")) {
                publisher.setText(file.getPublisher());
            } else {
                publisher.setVisibility(View.INVISIBLE);
                publisherLabel.setVisibility(View.INVISIBLE);
                publisher.setHeight(0);
                publisherLabel.setHeight(0);
            }

            TextView pages = (TextView) detailView.findViewById(R.id.detail_view_pages);
            TextView pagesLabel = (TextView) detailView.findViewById(R.id.detail_view_pages_label);
            // The print length is shown as text and is not parsed.
            if (file.getPrint_length() != null && file.getPrint_length().length() > 0  && !StringUtils.equals(file.getPrint_length(), "null")) {
                pages.setText(file.getPrint_length());
            } else {
                pages.setVisibility(View.INVISIBLE);
                pagesLabel.setVisibility(View.INVISIBLE);
                pages.setHeight(0);
                pagesLabel.setHeight(0);
            }

            TextView size = (TextView) detailView.findViewById(R.id.detail_view_size);
            TextView sizeLabel = (TextView) detailView.findViewById(R.id.detail_view_size_label);
            if (file.getAsset_file_size() != null && file.getAsset_file_size().length() > 0  && !StringUtils.equals(file.getAsset_file_size(), "null")) {
                try {
                    // The file size is read as a byte count and divided by 1,048,576 (2^20). For
                    // example "5242880" gives 5.0, formatted as "5.00 MB", and "1572864" gives
                    // "1.50 MB". A value that does not parse shows "Unknown" and keeps the field
                    // visible.
                    double sizeMBytes = Double.parseDouble(file.getAsset_file_size()) / 1.048576E06;
                    NumberFormat formatter = new DecimalFormat(format);
                    // The pattern already fixes two decimals, so this call only matters if format
                    // changes.
                    formatter.setMinimumFractionDigits(2);
                    size.setText(formatter.format(sizeMBytes) + " MB");
                } catch (Exception e) {
                    size.setText("Unknown");
                }
            } else {
                size.setVisibility(View.INVISIBLE);
                sizeLabel.setVisibility(View.INVISIBLE);
                size.setHeight(0);
                sizeLabel.setHeight(0);
            }

            TextView isbn = (TextView) detailView.findViewById(R.id.detail_view_isbn);
            TextView isbnLabel = (TextView) detailView.findViewById(R.id.detail_view_isbn_label);
            // Uses isBlank, so codes made only of whitespace are hidden as well, and matches
            // "null" in any letter case.
            if (!StringUtils.isBlank(file.getProduct_reference_code()) && !StringUtils.equalsIgnoreCase(file.getProduct_reference_code(), "null")) {
                isbn.setText(file.getProduct_reference_code());
            } else {
                isbn.setVisibility(View.INVISIBLE);
                isbnLabel.setVisibility(View.INVISIBLE);
                isbn.setHeight(0);
                isbnLabel.setHeight(0);
            }

            TextView description = (TextView) detailView.findViewById(R.id.detail_view_description);
            if (file.getDescription() != null && file.getDescription().length() > 0  && !StringUtils.equals(file.getDescription(), "null")) {
                // The description is wrapped in a SpannableString before display; its text is
                // unchanged.
                SpannableString descriptionText = new SpannableString(file.getDescription());
                description.setText(descriptionText);
            } else {
                description.setVisibility(View.INVISIBLE);
                description.setHeight(0);
            }
            // Added to the tab's RelativeLayout, then given params that fill the parent and align
            // it to the parent's right edge.
            layout.addView(detailView);
            RelativeLayout.LayoutParams detailViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            detailViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            detailView.setLayoutParams(detailViewParams);
        }

    }

    /**
     * Shows one row per bookmark, labelled by page number. Rows are reused through convertView,
     * and a new holder is built on every call, so the tag is overwritten each time.
     */
    private class BookmarksAdapter extends BaseAdapter {
        private List<LannelorBookmark> bookmarks;

        public BookmarksAdapter(Context context, List<LannelorBookmark> bookmarks) {
            this.bookmarks = bookmarks;
        }

        @Override
        public int getCount() {
            return this.bookmarks != null ? this.bookmarks.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // With a null list the boxed position is returned; getCount is 0 then, so a list view
            // asks for no items.
            return this.bookmarks != null ? this.bookmarks.get(position) : position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                // Inflated against the parent with attachToRoot false, so the list view's layout
                // params apply while the list view attaches the row itself.
                row = getLayoutInflater().inflate(R.layout.bookmarks_tab, parent, false);
            }

            // The holder constructor writes the label into the row, so building the holder is what
            // binds the data.
            BookmarksHolder holder = new BookmarksHolder(row, this.bookmarks.get(position));
            row.setTag(holder);
            return row;
        }

        class BookmarksHolder {
            private TextView text = null;

            BookmarksHolder(View row, LannelorBookmark bookmark) {
                this.text = (TextView) row.findViewById(R.id.list_view_02_row_text_view);
                String content;
                // Page 0 is shown as the cover, and any other page by its number; for example 12
                // gives "Page 12".
                if(bookmark.getPage() == 0){
                    content = "Cover Page";
                }else{
                    content = "Page " + bookmark.getPage();
                }
                this.text.setText(content);
            }
        }
    }

    /**
     * The row count comes from highlights, but in reading-fragment mode each row is drawn from
     * reflowableNotesAndHighlights at the same position, so the two sorted lists are read index by
     * index.
     */
    private class NotesAndHighlightsAdapter extends BaseAdapter {
        private List<LannelorHighlight> highlights;

        public NotesAndHighlightsAdapter(Context context, List<LannelorHighlight> highlights) {
            this.highlights = highlights;
        }

        @Override
        public int getCount() {
            return this.highlights != null ? this.highlights.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return this.highlights != null ? this.highlights.get(position) : position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.notes_and_highlights_tab, parent, false);
            }
            // If binding fails, the stack trace is printed and the row is returned as it stands.
            try {
                NotesAndHighlightsHolder holder = null;
                // A fragment host switches the row source to search results; other hosts use the
                // stored highlights.
                if (readingFragment != null) {
                    holder = new NotesAndHighlightsHolder(row, reflowableNotesAndHighlights.get(position));
                }else {
                    holder = new NotesAndHighlightsHolder(row, this.highlights.get(position));
                }
                row.setTag(holder);
            }catch (Exception e) {
                e.printStackTrace();
            }
            return row;
        }

        class NotesAndHighlightsHolder {
            private TextView chapterText = null;
            private TextView highlightText = null;
            private TextView noteText = null;

            /**
             * Rows built from a reflowable search result show the book position as a percentage,
             * for example 42 gives "42%". A result without a highlight leaves the row blank.
             */
            NotesAndHighlightsHolder(View row, SearchTextTask.SearchResult searchResult) {
                this.chapterText = (TextView) row.findViewById(R.id.note_highlight_chapter);
                this.highlightText = (TextView) row.findViewById(R.id.highlight_content);
                this.noteText = (TextView) row.findViewById(R.id.note_content);
                // A recycled row is cleared of the texts it showed before
                this.chapterText.setText("");
                this.highlightText.setText("");
                this.noteText.setText("");
                try {
                    LannelorHighlight highlight = searchResult.getHighlight();
                    if(highlight != null) {
                        // Notes are looked up by the highlight's id every time the row is bound.
                        List<Note> notes = Note.findNotesByHighlightId(highlight.getId());
                        this.chapterText.setText(searchResult.getPercentage() + "%");
                        this.highlightText.setText("Highlight:\n" + highlight.getContent());
                        if (notes != null && notes.size() > 0) {
                           //Display only the first note object
                           this.noteText.setText("Note:\n" + notes.get(0).getContent());
                        }
                    }
                }catch (Exception e){}
            }

            /**
             * Used for PDF and EPUB hosts. The texts are not cleared first; instead the note text
             * is set to empty when there are no notes, so a reused row drops an old note.
             */
            NotesAndHighlightsHolder(View row, LannelorHighlight highlight) {
                this.chapterText = (TextView) row.findViewById(R.id.note_highlight_chapter);
                this.highlightText = (TextView) row.findViewById(R.id.highlight_content);
                this.noteText = (TextView) row.findViewById(R.id.note_content);
                try {
                    List<Note> notes = Note.findNotesByHighlightId(highlight.getId());
                    // Page 0 reads "Cover Page:", and any other page reads, for example, "Page 7".
                    if(highlight.getLocation().getPage() == 0){
                        this.chapterText.setText("Cover Page:");
                    }else{
                        this.chapterText.setText("Page "+ highlight.getLocation().getPage());
                    }
                    this.highlightText.setText("Highlight:\n" + highlight.getContent());
                    if (notes != null && notes.size() > 0) {
                        //Display only the first note object
                        this.noteText.setText("Note:\n" + notes.get(0).getContent());
                    } else {
                        this.noteText.setText("");
                    }
                }catch (Exception e){}
            }
        }
    }

    /**
     * Lists PDF outline bookmarks, reusing the table-of-contents row layout.
     */
    private class SectionsAdapter extends BaseAdapter {
        private ArrayList<Bookmark> sections;

        public SectionsAdapter(Context context, ArrayList<Bookmark> sections) {
            this.sections = sections;
        }

        @Override
        public int getCount() {
            return this.sections != null ? this.sections.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return this.sections != null ? this.sections.get(position) : position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.table_of_contents_tab, parent, false);
            }

            SectionsHolder holder = new SectionsHolder(row, this.sections.get(position));
            row.setTag(holder);
            return row;
        }

        class SectionsHolder {
            public TextView text = null;

            SectionsHolder(View row, Bookmark bookmark) {
                try{
                    this.text = (TextView) row.findViewById(R.id.list_view_01_row_text_view);
                    StringBuilder sb = new StringBuilder();
                    // Adds one tab for each indent level past the first: indent 3 gives two tabs,
                    // and indent 1 or less gives none. Any exception from the outline leaves the
                    // row text as it was.
                    for (int i = 1; i < bookmark.getIndent(); i++)
                        sb.append("\t");
                    sb.append(bookmark.getTitle());
                    this.text.setText(sb.toString());
                }catch(Exception e){}
            }
        }
    }

    /**
     * Shows each entry's title with no indentation; the click handler reads the same list, so a
     * row position maps straight to its entry.
     */
    private class TableOfContentsAdapter extends BaseAdapter {
        private List<TocEntry> tocList;

        public TableOfContentsAdapter(Context context, List<TocEntry> tocList) {
            this.tocList = tocList;
        }

        @Override
        public int getCount() {
            return this.tocList != null ? this.tocList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return this.tocList != null ? this.tocList.get(position) : position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.table_of_contents_tab, parent, false);
            }

            TableOfContentsHolder holder = new TableOfContentsHolder(row, this.tocList.get(position));
            row.setTag(holder);
            return row;
        }

        class TableOfContentsHolder {
            public TextView text = null;

            TableOfContentsHolder(View row, TocEntry entry) {
                this.text = (TextView) row.findViewById(R.id.list_view_01_row_text_view);
                this.text.setText(entry.getTitle());
            }
        }
    }

    /**
     * DecimalFormat pattern for the About tab's file size: at least one integer digit and exactly
     * two decimals, so 0.5 is shown as "0.50".
     */
    private static final String format = "0.00";

}
