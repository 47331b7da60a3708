/*
 * Sends one image to OcrClient on a background thread behind a non-cancelable progress dialog,
 * then reports the outcome in an alert. The recognized text is trimmed and saved as a tag on
 * itemId with attribute 1 and mode 8 only when a client was created and its status code equals
 * successCode. Every other case, including OCR that never ran, shows FAILED with a network-error
 * message. The task keeps its inputs from the constructor, so the execute parameters are not read.
 */
package in.co.lanrano.fileaway;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import in.co.lanrano.fileaway.core.FaAppShadow;
import in.co.lanrano.fileaway.core.OcrClient;

public final class OcrTask extends AsyncTask<Object, Object, Object> {
  private ProgressDialog progressDialog;
  private OcrClient ocrClient;
  final FaBrowseCards browseCards;
  /**
   * The status code, 200, that the client must report for the text to be saved.
   */
  private final int successCode;
  private int itemId;
  private int mode;
  private String imagePath, language, apiKey;
  private Context context;

  public OcrTask(FaBrowseCards faBrowseCard, Context context, int itemId, String imagePath, String language, String apiKey) {
     super();
     this.browseCards = faBrowseCard;
     this.successCode = 200;
     this.context = context;
     this.itemId = itemId;
     this.mode = 8;
     this.imagePath = imagePath;
     this.language = language;
     this.apiKey = apiKey;
  	}

protected void onPreExecute() {
    super.onPreExecute();
    if (progressDialog == null) {
      progressDialog = ProgressDialog.show(browseCards, "FILEAWAY", "OCR converting to text.", true, false);   
    }
  }

  @Override
  protected Object doInBackground(Object... params) {
	  
	  	String result = null;
	  	
	  	// OCR runs only with an image path and a non-empty language and API key. Otherwise the
	  	// result stays null and ocrClient is never created.
	  	if(imagePath != null && !language.equals("") && !apiKey.equals(""))
	  	{
	  		Log.v("FILEAWAYOCR", "START OCR.....");
	  		ocrClient = new OcrClient(apiKey);
		  	ocrClient.recognize(language, imagePath);
			result = ocrClient.getResult();
	  	}
	  	
	  	return result;
  }

  @Override
  protected void onPostExecute(Object result) {
	  	String str = (String)result;
	    super.onPostExecute(str);
	    
	    if (progressDialog != null) {
	      progressDialog.dismiss();
	      progressDialog = null;
	    }
	    final AlertDialog.Builder popupOcrData = new AlertDialog.Builder(browseCards);
	    // OK only closes the dialog, which AlertDialog buttons do by default.
	    popupOcrData.setNeutralButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which){
	           // do nothing ()
	        }
	    });
	    // The null check sends a skipped OCR run to the FAILED branch, since ocrClient is created
	    // only when OCR actually runs.
	    if(ocrClient != null && ocrClient.getStatusCode() == successCode)
	    {
	    		str = str.trim();
	    		FaAppShadow.getInstance().saveTag(str, itemId, 1, mode);
		    	popupOcrData.setTitle("SUCCESS");
		    	// The dialog shows the untrimmed result, while the trimmed text is what gets
		    	// saved.
		    	popupOcrData.setMessage(result+"");
	    }
	    else
	    {
	    	popupOcrData.setTitle("FAILED");
	    	popupOcrData.setMessage("Network Error...");
	    	Log.v("FILEAWAYOCR", "OCRED DATA FAILED: "+result);
	    }
	    popupOcrData.show();
    }
}
