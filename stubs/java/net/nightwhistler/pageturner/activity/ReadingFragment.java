package net.nightwhistler.pageturner.activity;

import android.app.Fragment;

import net.nightwhistler.pageturner.view.bookview.BookView;

/*
 * Stand-in for PageTurner's ReadingFragment, as the contents dialog uses it: a fragment that shows
 * a book in a BookView. The app never hosts one (it passes null), so this only gives the dialog's
 * fragment branch its types.
 */
public abstract class ReadingFragment extends Fragment {

	public abstract BookView getBookView();
}
