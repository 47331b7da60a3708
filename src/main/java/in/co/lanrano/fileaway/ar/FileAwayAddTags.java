/*
 * Builds a screen in code: a scroll view around a vertical list of tagCount text fields, followed
 * by an Edit button. tagCount comes from the "diff" extra, and each field gets its own index as
 * both view id and text. Clicking Edit looks up each field by that index and prints its text to
 * standard output.
 */
package in.co.lanrano.fileaway.ar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class FileAwayAddTags extends Activity{
	int tagCount=0;
	public void onCreate(Bundle savedInstanceState)
	{
		
		
		super.onCreate(savedInstanceState);
          
		Bundle b = getIntent().getExtras();
		// With no extras, tagCount stays 0 and only the button is shown.
		if(b != null)
        {

        	tagCount = b.getInt("diff");
        }

		// Make a ScrollView
		ScrollView sv=new ScrollView(this);
		// Make a LinearLayout
		LinearLayout l=new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		sv.addView(l);
		if(tagCount!=0)
		{
			for(int i=0;i<tagCount;i++)
			{
				EditText tagField=new EditText(this);
				tagField.setId(i);
				tagField.setText(String.valueOf(i));
             l.addView(tagField);
				
			}
		}
     	Button bEdit=new Button(this);
     	bEdit.setId(0);
     	bEdit.setText("Edit");
     	l.addView(bEdit);
     	
        bEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				System.out.println("I M CALIING");
				for(int i=0;i<tagCount;i++)
				{
			     	EditText tagField=(EditText) findViewById(i);
			     	System.out.println(tagField.getText());
					
				}
				
			}
		});
        
		// Set Activity's content View
		setContentView(sv);
                
	}

}
