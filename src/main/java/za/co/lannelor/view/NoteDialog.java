package za.co.lannelor.view;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import za.co.lannelor.R;

/**
 * Dialog is for writing the note of a highlight. The caller adds the buttons and reads the text
 * back with getNote.
 */
public class NoteDialog extends AlertDialog {

	private EditText noteText;

	public NoteDialog(Context context, String note) {
		super(context);

		setTitle(R.string.note_dialog_title);

		noteText = new EditText(context);
		noteText.setMinLines(3);
		noteText.setText(note);
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setPadding(5, 0, 5, 0);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		mainLayout.addView(noteText);
		setView(mainLayout);
	}

	public String getNote() {
		return noteText.getText().toString();
	}

}
