/*
 * Shows a start screen with two buttons, each launching Main with a different start URL in the
 * "url" extra.
 */
package com.example.xfexamapproval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.example.SGGW_LH.R;

public class WelcomeActivity extends Activity {
	private Button btnLocal;
	private Button btnRemote;
	
	private final long SPLASH_LENGTH = 2000;
	Handler handler = new Handler();
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.welcome);

		  btnLocal = (Button)this.findViewById(R.id.btnLocal);  
		  btnRemote = (Button)this.findViewById(R.id.btnRemote);  
		  btnLocal.setOnClickListener(new LocalListener());  
		  btnRemote.setOnClickListener(new RemoteListener());  
	  }
	  
	  class  LocalListener implements View.OnClickListener{
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WelcomeActivity.this,Main.class);
				intent.putExtra("url","http://203.0.113.53/mis/erp/erp_web_app/index.php");
				WelcomeActivity.this.startActivity(intent);
				// Finishing here removes the start screen, so Back from Main does not return to
				// it.
				WelcomeActivity.this.finish();
			}
			
		}
		class  RemoteListener implements View.OnClickListener{

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(WelcomeActivity.this,Main.class);
				// Same flow as LocalListener, but with another start URL; Main adds the device
				// query parameters to whichever URL arrives.
				intent.putExtra("url","http://oa.vendor.example");
				WelcomeActivity.this.startActivity(intent);
				WelcomeActivity.this.finish();
			}

			
		}

}
