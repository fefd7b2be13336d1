/*
 * Shows a full-screen untitled view and, on resume, opens a chooser for sending a plain-text
 * message addressed to the data string of the starting intent.
 */
package za.co.lannelor.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import za.co.lannelor.R;

public class LannelorEmailActivity extends Activity 
{
	private  Boolean  emailDialogDisplayed = false;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.email_view);
   
    }

	protected void  onResume(){
		
		super.onResume();
		
		// The flag alternates. The first resume opens the chooser and sets it, the next resume
		// (returning from the chooser) only clears it, and the resume after that opens the chooser
		// again.
		if(!emailDialogDisplayed)
		{				
            Intent sendIntent = new Intent(Intent.ACTION_SEND);            
            String email = getIntent().getDataString();
            // The data string is used as the single recipient address without being parsed.
            String[] tos = { email };
            sendIntent.putExtra(Intent.EXTRA_EMAIL, tos);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Choose Email Client"));
            emailDialogDisplayed = true;
		}
		else
			emailDialogDisplayed = false;
	}
}
