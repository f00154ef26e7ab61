/*
 * Screen for managing an existing voiceprint. It shows the voiceprint's creation date and quality,
 * lets the user move a security-boost slider, and launches the test, calibration, delete and
 * overwrite flows. refresh() repaints the screen from settings and the connected bioVoxService. It
 * runs when the service connects, in onResume, on the VOICEPRINT_PROGRESS broadcast and when the
 * last-update-progress preference changes. While a voiceprint is being created or updated,
 * refresh() opens NewSignActivity instead of repainting. Slider moves are written to settings at
 * once, but they reach the service only through consolidateSecurityBoost, which runs in onPause
 * and before leaving for test, tune or delete.
 */
package es.mivelin.voiceunlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Delete and overwrite are confirmed in ConfirmActivity and finished in onActivityResult through
 * request codes 3 and 4; the static isRunning flag makes a second instance finish itself in
 * onStart.
 */
public class ManageSignActivity extends BaseActivity {
	
	/**
	 * Static, so every instance in the process shares it. It is set in onStart and cleared in
	 * onStop of the instance that set it.
	 */
	public static boolean isRunning = false;
	/** Whether this instance set isRunning, and so clears it in onStop. */
	protected boolean setRunning = false;
    public static final String REQUERIDO_FIRMA="RequeridoParaFirma";
    protected VUSettings settings;
	protected ProgressBar progressBar = null;
	protected TextView guardarTxtView, spinnerTxtView, dateText, qualityText, resultQualityTxtView, resultPercentageTxtView, securityOutOfRangeTxt;
	protected TextView securityBoostTxt, SLLeftBoundTxt, SLRightBoundTxt;
	protected SeekBar securityLevelBar;
	protected View resultsView, spinnerView;
	protected CheckBox autoImprovementChkBx;
	protected ImageView okButton, cancelButton;
		
	
	// Actualización del progreso de creación de firma
	protected BroadcastReceiver updateReceiver = new BroadcastReceiver(){
		
				@Override
				public void onReceive(Context context, Intent intent) {
		 
					String action = intent.getAction();
				 
					// The filter built in onCreate registers only this action, so each broadcast
					// the receiver gets triggers a repaint.
					if(action.equals("VOICEPRINT_PROGRESS")) { 
						refresh();
					}
		 
				}
	    };

	// Refresca la pantalla cuando cambia el progreso de la última actualización
	protected SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					Util.log("Ha cambiado la preferencia: " + key);

					// Other preference keys are ignored, so unrelated settings writes do not
					// repaint the screen.
					if (key.equals(getString(R.string.KEY_LAST_UPDATE_PROGRESS))) {
						refresh();
					}
				}
	    };
	
	@Override
	protected void onBioVoxServicesConnected() {
		// refresh() does nothing while bioVoxService is null, so this call is what fills the
		// screen once the service is available.
		refresh();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_sign);
        
		settings = new VUSettings(this);
		TextView titleText =  (TextView) findViewById(R.id.txt_title);
		titleText.setTypeface(bariolBold);
		
		dateText = (TextView) findViewById(R.id.txt_date);
		dateText.setTypeface(bariolRegular, Typeface.ITALIC);
		
		qualityText = (TextView) findViewById(R.id.txt_quality);
		qualityText.setTypeface(bariolRegular, Typeface.ITALIC);

		TextView autoImprovementTxt =  (TextView) findViewById(R.id.txt_auto_improvement);
		autoImprovementTxt.setTypeface(bariolRegular);
		autoImprovementChkBx = (CheckBox) findViewById(R.id.chk_auto_improvement);
		
		TextView tuneText =  (TextView) findViewById(R.id.txt_security_tune);
		tuneText.setTypeface(bariolRegular);

		TextView testText =  (TextView) findViewById(R.id.txt_test);
		testText.setTypeface(bariolRegular);

		TextView deleteText =  (TextView) findViewById(R.id.txt_delete);
		deleteText.setTypeface(bariolRegular);

		TextView improveText =  (TextView) findViewById(R.id.txt_improve);
		improveText.setTypeface(bariolRegular);

		TextView addText =  (TextView) findViewById(R.id.txt_add);
		addText.setTypeface(bariolRegular);
		
        securityBoostTxt =(TextView) findViewById(R.id.txt_security_boost);
        securityBoostTxt.setTypeface(bariolBold);
        securityBoostTxt.setBackgroundColor(settings.currentBackgroundColor());

        SLLeftBoundTxt =(TextView) findViewById(R.id.txt_left_bound);
        SLLeftBoundTxt.setTypeface(bariolRegular);
        SLLeftBoundTxt.setBackgroundColor(settings.currentBackgroundColor());

        SLRightBoundTxt =(TextView) findViewById(R.id.txt_right_bound);
        SLRightBoundTxt.setTypeface(bariolRegular);
        SLRightBoundTxt.setBackgroundColor(settings.currentBackgroundColor());

        securityOutOfRangeTxt =(TextView) findViewById(R.id.txt_security_level_out_of_range);
        securityOutOfRangeTxt.setTypeface(bariolRegular, Typeface.ITALIC);

        securityLevelBar = (SeekBar)findViewById(R.id.bar_security_level);
        securityLevelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
                // Before the service connects, slider moves are not stored and the label is not
                // updated; the label shows the value returned by settings.setSecurityBoost.
                // SeekBar also calls this listener with fromUser false when refresh() sets the
                // progress and the value changes, so the stored boost is written back then too.
                if (bioVoxService != null) {
                	securityBoostTxt.setText(getResources().getString(R.string.txt_security_boost) + " " + settings.setSecurityBoost(progress));
                	showBoostOutOfRange(progress);
                }

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
        
        // Auto-improvement and improve are drawn as disabled, which matches toggleAutoImprovement
        // and improve only showing the trial-version toast.
        findViewById(R.id.auto_improvement_progress_bar).setEnabled(false);
        Util.coloreCheckBox(context, autoImprovementChkBx, R.attr.disabled_color);

        Util.coloreButton(context, (Button)findViewById(R.id.btn_improve), R.attr.disabled_color);

        // Register the filters
		IntentFilter intentFilter = new IntentFilter() ;
		intentFilter.addAction("VOICEPRINT_PROGRESS");
		// Registered in onCreate and unregistered in onDestroy, so progress broadcasts trigger
		// refresh() even while the screen is stopped.
		registerReceiver(updateReceiver, intentFilter);	
		
		
		Util.coloreView(context, findViewById(R.id.btn_back), false);
		Util.coloreView(context, findViewById(R.id.btn_security_tune), false);
		Util.coloreView(context, findViewById(R.id.btn_test), false);
		Util.coloreView(context, findViewById(R.id.btn_delete), false);
		Util.coloreView(context, findViewById(R.id.btn_add), true);
		
	}
	
	/**
	 * Derives the security level and base security level from the stored boost, saves the level
	 * and sends both to the service. The engine is rebuilt only when cambiarBaseSecurityLevel
	 * returns a non-negative value. Without a service nothing happens, and the boost stays only in
	 * settings.
	 */
	protected void consolidateSecurityBoost() {
    	if (bioVoxService != null) {
            
    		float sb = settings.securityBoost(); // Security Boost
            int  sl = settings.getSecurityLevelFromBoost(); //Security Level
            float bsl = settings.getBaseSecurityLevelFromBoost(); // BaseSecurityLevel

            settings.setSecurityLevel(sl);
            bioVoxService.changeSecurityLevel(sl);
            if (bioVoxService.cambiarBaseSecurityLevel(bsl, true) >= 0) {
            	bioVoxService.recreateBioVox();
            }
            
            Util.log("Consolido Boost del usuario: " + sb + " -> sl:"+sl+", bsl:"+bsl);
    	}
	}
	
	protected void showBoostOutOfRange(int sb) {
        // Inclusive window of plus or minus 10 around the automatic boost. For example, with an
        // automatic boost of 50, any value from 40 to 60 gets the default color and hides the
        // warning, while 39 or 61 turns the label red and shows the warning.
        if (sb >= settings.securityBoostAuto()-10 && sb <= settings.securityBoostAuto()+10) {
        	securityBoostTxt.setTextColor(Util.getAttrColor(context, R.attr.default_color));
            securityOutOfRangeTxt.setVisibility(View.INVISIBLE);
        } else {
        	securityBoostTxt.setTextColor(Util.getColor(context, R.color.red));
            securityOutOfRangeTxt.setVisibility(View.VISIBLE);
        } 
	}

    @Override
    protected void onStart() {
        super.onStart();

        Util.log("ManageSignActivity::onStart");
        // Registered here and unregistered in onStop, so preference-driven repaints happen only
        // between onStart and onStop.
        settings.registerPreferenceChangeListener(mPrefsListener);

        // A second instance started while the flag is set finishes itself; its setRunning stays
        // false, so its own onStop leaves the first instance's flag untouched.
        if (isRunning) {
            //No deberia estar arrancada
            finish();
        } else {
            isRunning = true;
            setRunning = true;
        }

    }

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	 }

	@Override
	protected void onPause() {
	        super.onPause();
	        // Runs on every pause, so the boost chosen on the slider reaches the service whenever
	        // the user leaves this screen.
	        consolidateSecurityBoost();
	}

	@Override
	protected void onStop() {
		// Cleared here by the instance that set it, so that the next onStart of any instance is
		// accepted.
		if (setRunning) {
			isRunning = setRunning = false;
		}
	    super.onStop();
        Util.log("ManageSignActivity::onStop");
        settings.unregisterPreferenceChangeListener(mPrefsListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		//Desregistramos los receptores
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; the exception is logged instead of failing onDestroy.
			unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			Util.log(e.toString());
		}
	}

	public void close(View v) {
		finish();
	}
    
    protected void refresh() {
        if (bioVoxService != null) {
        	
        	//Si la firma está en proceso de creación/actualización entonces inicio NewSignActivity
	        if (settings.isUpdating() || settings.isCreating() || settings.isUpdated() || settings.isCreated()) {
	        	
	        	Intent i = new Intent(context, NewSignActivity.class);	
	        	startActivity(i);

	        } else {
	        	//Reinicia la barra de progreso de automejora
				((ProgressBar) findViewById(R.id.auto_improvement_progress_bar)).setProgress(0);
				autoImprovementChkBx.setChecked(false);
	        	
	        	long time = settings.signCreationDate();
	        	// A non-positive timestamp means no creation date is stored, so the label is
	        	// cleared.
	        	if (time > 0) {
		        	Date date = new Date(time);
		        	// Abbreviated month in the default locale, day, year and a trailing space; the
		        	// result is then upper-cased.
		        	SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy ");
		        	String formattedDate = formatter.format(date).toUpperCase();
			        dateText.setText(formattedDate);
		        	
	        	} else {
			        dateText.setText("");
	        	}
        	
	        	float quality = bioVoxService.signatureQuality();
	        	if (quality >= 0) {
	        		// Quality is a fraction, and a negative value means there is no quality to
	        		// show. For example, 0.734 becomes 73.4, and the int cast truncates it to "73%
	        		// " followed by the matching quality text.
	        		float percentage = quality * 100;
	        		
			        qualityText.setText(((int)percentage) + "% " + voiceprintQualityTextFromPercentage(percentage) + " ");
	        	} else {
			        qualityText.setText("");
	        	}
        	
	        	securityBoostTxt.setText(getResources().getString(R.string.txt_security_boost) + " " + settings.securityBoostString());
	        	// Setting the progress fires the slider listener when the value changes, which
	        	// also reapplies the out-of-range coloring.
	        	securityLevelBar.setProgress(settings.securityBoost());
	        	
	        	showBoostOutOfRange(settings.securityBoost());
	        }
        }
    }

    /**
     * Always unchecks the box after the toast, so auto-improvement can never be turned on from
     * this screen.
     */
    public void toggleAutoImprovement(View v) {
    	Toast.makeText(context, getResources().getString(R.string.txt_not_available_in_trial_version), Toast.LENGTH_LONG).show();
    	autoImprovementChkBx.setChecked(false);
    	
    }
    
    public void delete(View v) {
    	
    	// Deleting is refused during voiceprint creation or update, when there is no voiceprint,
    	// or while the engine reports it is busy.
    	if (!settings.isUpdating() && !settings.isUpdated() && !settings.isCreating() && !settings.isCreated()) {
        	if (bioVoxService == null) return;
        	if (bioVoxService.signExist()) {
        		if (!settings.biovoxEstaOcupado()) {
	        		//Se consolida el Boost del usuario
	            	consolidateSecurityBoost();
	        		
            		Intent i = new Intent(this, ConfirmActivity.class);
                    i.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_ELIMINAR_FIRMA);
                    
                    // The actual deletion waits for this confirmation and happens under request
                    // code 3 in onActivityResult.
                    startActivityForResult(i, 3);

        		} else {
        			Toast.makeText(context, getResources().getString(R.string.txt_toast_biovox_is_busy), Toast.LENGTH_LONG).show();
        		}
        	} else {
        		Toast.makeText(context, getResources().getString(R.string.txt_toast_no_voiceprint_to_delete), Toast.LENGTH_LONG).show();
        	}
	    	
    	} else {
    		Toast.makeText(context, getResources().getString(R.string.txt_toast_cannot_delete_during_voiceprint_update), Toast.LENGTH_LONG).show();
    	}
	}

    /**
     * The boost is consolidated first, so the test runs against the security level currently
     * chosen on the slider.
     */
    public void test(View v) {
	    	if (bioVoxService == null) return;
	    	if (bioVoxService.signExist()) {
	    		if (!settings.biovoxEstaOcupado()) {
		        	//Se consolida el Boost del usuario
		    		consolidateSecurityBoost();
		    		
        			Intent i = new Intent(this, TestSignActivity.class);
        			startActivity(i);
        			
	    		} else {
	    			Toast.makeText(context, getResources().getString(R.string.txt_toast_biovox_is_busy), Toast.LENGTH_LONG).show();
	    		}
	    	} else {
	    		Toast.makeText(context, getResources().getString(R.string.txt_toast_no_voiceprint_to_test), Toast.LENGTH_LONG).show();
	    	}
    }

    public void tune(View v) {
	    	if (bioVoxService == null) return;
	    	if (bioVoxService.signExist()) {
	    		if (!settings.biovoxEstaOcupado()) {
	    	    	//Se consolida el Boost del usuario
	        		consolidateSecurityBoost();
		    		
		    		//Iniciamos la calibración
	    			Intent i = new Intent(this, MicCalibrationActivity.class);
	    			// This extra makes the calibration screen start recording as soon as it
	    			// resumes, skipping its instructions.
	    			i.putExtra(MicCalibrationActivity.FLAG_START_RECORDING_AT_INIT, true);
	    			
	    			startActivity(i);
	    	        
	    		} else {
	    			Toast.makeText(context, getResources().getString(R.string.txt_toast_biovox_is_busy), Toast.LENGTH_LONG).show();
	    		}
	    	} else {
	    		Toast.makeText(context, getResources().getString(R.string.txt_toast_no_voiceprint_to_tune), Toast.LENGTH_LONG).show();
	    	}
    }
    
    /**
     * Even when a voiceprint exists and the engine is idle, this only shows the trial-version
     * toast.
     */
    public void improve(View v) {
    	if (bioVoxService == null) return;
    	if (bioVoxService.signExist()) {
    		if (!settings.biovoxEstaOcupado()) {
    			Toast.makeText(context, getResources().getString(R.string.txt_not_available_in_trial_version), Toast.LENGTH_LONG).show();
    		} else {
    			Toast.makeText(context, getResources().getString(R.string.txt_toast_biovox_is_busy), Toast.LENGTH_LONG).show();
    		}
    	} else {
    		Toast.makeText(context, getResources().getString(R.string.txt_toast_no_voiceprint_to_improve), Toast.LENGTH_LONG).show();
    	}
    	
    }

    /**
     * With no voiceprint, creation starts directly; an existing voiceprint must first be confirmed
     * for overwrite under request code 4.
     */
    public void add(View v) {
		if (!settings.isUpdating() && !settings.isUpdated() && !settings.isCreating() && !settings.isCreated()) {
			if (!settings.biovoxEstaOcupado()) {
			   	if (bioVoxService == null) return;
			   	if (!bioVoxService.signExist()) {
		    		
		    		Intent i = new Intent(this, NewSignActivity.class);
		    		startActivity(i);
		    		
		    	} else {
		    		Intent i = new Intent(this, ConfirmActivity.class);
		            i.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_SOBREESCRIBIR_FIRMA);
		            startActivityForResult(i, 4);
		    	}
			} else {
				Toast.makeText(context, getResources().getString(R.string.txt_toast_biovox_is_busy), Toast.LENGTH_LONG).show();
			}
        } else {
    		Toast.makeText(context, getResources().getString(R.string.txt_toast_cannot_override_during_voiceprint_update), Toast.LENGTH_LONG).show();
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only codes 3 (delete) and 4 (overwrite) are handled; any other code, and any result
		// other than RESULT_OK, does nothing.
		switch (requestCode) {
		
		case 3:
			if (resultCode == RESULT_OK) {
				if (bioVoxService != null) {
					bioVoxService.deleteSignature();
				}
			}
			break;
			
		case 4:
			if (resultCode == RESULT_OK) {
				//Sobreescribir firma
				Intent i = new Intent(context, NewSignActivity.class);
	    		startActivity(i);
			}
			break;
			
		
		}	
		
	}

}
