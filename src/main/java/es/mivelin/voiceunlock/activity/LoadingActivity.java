/*
 * Runs a first-run setup wizard, then hands off to the main screen. The current step comes from
 * settings.initStep(). tutorial() shows that step's title, text and button labels, then either
 * moves the stored step on its own through next() or prev() or sets the OK button to move it.
 * tutorial() runs on resume only once bioVoxService is set, and also from
 * onBioVoxServicesConnected. When the step reaches DONE or beyond, initApplication() migrates old
 * voiceprint files, makes sure of runtime permissions, and after a delay opens MainActivity or
 * NewSignActivity; NewSignActivity's result then leads to MainActivity.
 */
package es.mivelin.voiceunlock.activity;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.BioVoxService;
import es.mivelin.voiceunlock.util.Util;

import java.io.File;
import java.io.IOException;

public class LoadingActivity extends BaseActivity {

	/**
	 * Request code for NewSignActivity started from initApplication; onActivityResult opens
	 * MainActivity for it whatever the result code.
	 */
	private final int SAVE_UPDATED_VOICEPRINT = 78;
	/**
	 * Request code for CheckPasswordActivity, which checks a password imported from the free
	 * edition; onActivityResult either continues or clears that password.
	 */
	protected final int CHECK_PASSWORD_FROM_FREE = 987653;
	/**
	 * Runs the delayed navigation in initApplication, which clears it before posting so repeated
	 * calls leave only one pending launch.
	 */
	protected Handler loadingHandler = new Handler();

	View tutorialView = null;
	TextView titleView = null;
	TextView tutorialText = null;
	TextView configText = null;
	TextView signText = null;
	TextView infoText = null;
	TextView btnOk = null;
	TextView btnKo = null;
	
	protected DevicePolicyManager dpm = null;

	/**
	 * When true at the DONE step, tutorial verifies the imported password before initApplication;
	 * onActivityResult clears it when the check returns.
	 */
	protected boolean pwdLoadedFromFree = false;
	/**
	 * Set by a refused or cancelled permission request; from then on initApplication stops asking
	 * and goes on without the permissions, for the life of this activity.
	 */
	protected boolean permissionsDenied = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(settings.currentTheme());
		
		Util.log("LoadingActivity::onCreate");
		setContentView(R.layout.activity_loading);

		TextView versionTxt = (TextView) findViewById(R.id.txt_version);
		versionTxt.setTypeface(bariolRegular, Typeface.NORMAL);
		versionTxt.setTextColor(Util.getAttrColor(context, R.attr.default_color));

		TextView poweredBy = (TextView) findViewById(R.id.txt_poweredby);
		poweredBy.setTypeface(bariolRegular, Typeface.NORMAL);

		TextView bioVox = (TextView) findViewById(R.id.txt_biovox);
		bioVox.setTypeface(bariolBold, Typeface.NORMAL);
		
		tutorialView = findViewById(R.id.div_tutorial);
		titleView = (TextView) tutorialView.findViewById(R.id.txt_tutorial_title);
		titleView.setTypeface(bariolBold);
		tutorialText = (TextView) tutorialView.findViewById(R.id.txt_tutorial_text);
		tutorialText.setTypeface(bariolRegular);
		configText = (TextView) tutorialView.findViewById(R.id.txt_config_text);
		configText.setTypeface(bariolRegular);
		signText = (TextView) tutorialView.findViewById(R.id.txt_sign_text);
		signText.setTypeface(bariolRegular);
		infoText = (TextView) tutorialView.findViewById(R.id.txt_info_text);
		infoText.setTypeface(bariolRegular);
		btnOk = (TextView) tutorialView.findViewById(R.id.btn_tutorial_ok);
		btnOk.setTypeface(bariolBold);
		btnKo = (TextView) tutorialView.findViewById(R.id.btn_tutorial_ko);
		btnKo.setTypeface(bariolBold);

		dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);;
		
		// Receiver registered here for the RESULT_VU_PARAMS action is unregistered in onDestroy,
		// so the two must stay paired.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("es.drarerel.dtec.voiceunlock.premium.RESULT_VU_PARAMS");
		registerReceiver(updateReceiver, intentFilter);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		Util.log("LoadingActivity::onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.log("LoadingActivity::onResume");
		
		// The three lock flags are cleared each time this activity comes to the front.
		settings.setDeviceIsVUKeyguardLocked(false);
		settings.setDeviceIsVULocked(false);
		settings.setDeviceMustVULock(false);

		// tutorial needs bioVoxService (FIRMA and CALIBRACION call signExist), so on the first
		// resume before it is set, onBioVoxServicesConnected starts the wizard instead.
		if (bioVoxService != null) {
			tutorial();
		}
	}

	@Override
	protected void onBioVoxServicesConnected() {
		super.onBioVoxServicesConnected();
		Util.log("LoadingActivity::onServicesConnected");
		tutorial();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Util.log("LoadingActivity::onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Util.log("LoadingActivity::onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Util.log("LoadingActivity::onDestroy");
		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
		}
		
	}

	/**
	 * Runs once the tutorial is past its last step. Without the runtime permissions it only
	 * requests them, and onRequestPermissionsResult takes over. Otherwise, or once they have been
	 * refused, it picks the next screen after a 1000 ms delay.
	 */
	protected void initApplication() {
		
		// Called on every entry, including the re-entry after a permission result; it only acts
		// when the old signature file exists.
		convertOldVersionFiles();
		
		tutorialView.setVisibility(View.GONE);

		// Checks only the four runtime permissions, not the overlay permission that the ANDROID6
		// step also requires.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionsDenied && (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)) {
			ActivityCompat.requestPermissions((Activity) context, Constants.FULL_PERMISSIONS, Constants.MY_FULL_PERMISSIONS_REQUEST);
		} else {
			loadingHandler.removeCallbacksAndMessages(null);
			loadingHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// No update and no created signature goes straight to MainActivity; otherwise
					// NewSignActivity runs first, and its result goes through
					// SAVE_UPDATED_VOICEPRINT.
					if (!settings.isUpdated() && !settings.isCreated()) {
						startActivity(new Intent(context, MainActivity.class));
						finish();
					} else {
						Intent intent = new Intent(context, NewSignActivity.class);
						startActivityForResult(intent, SAVE_UPDATED_VOICEPRINT);
					}
				}
			}, 1000);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SAVE_UPDATED_VOICEPRINT:
			startActivity(new Intent(context, MainActivity.class));
			finish();
			break;
		case CHECK_PASSWORD_FROM_FREE:
			// Cleared first so the next tutorial() at DONE calls initApplication instead of
			// reopening the check. On failure next() moves the step past DONE, and tutorial then
			// also reaches initApplication.
			pwdLoadedFromFree = false;
			if (resultCode == Activity.RESULT_OK) {
				initApplication();
			} else {
				settings.setFallbackPassword("");
				next();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the stored step, or acts on it. Steps whose condition is already met call next() or
	 * prev(), which call back into this method, so several steps can pass in one call chain. Steps
	 * that need the user only set an OK listener, and that listener replaces the previous step's
	 * listener.
	 */
	protected void tutorial() {

		VUSettings.TutorialStates paso = settings.initStep();

		// Steps at or past DONE leave the wizard.
		if (paso.getValue() >= VUSettings.TutorialStates.DONE.getValue()) {

			if (paso.getValue() == VUSettings.TutorialStates.DONE.getValue() && pwdLoadedFromFree) {
				Util.log("Verifico la contraseña importada desde la free");
				Intent it = new Intent(context, CheckPasswordActivity.class);
				it.putExtra("CHECK_FREE_PWD", true);
				startActivityForResult(it, CHECK_PASSWORD_FROM_FREE);
			} else {
				Util.log("Salto el Tutorial");
				initApplication();
			}

		} else {

			tutorialView.setVisibility(View.VISIBLE);
			// The four string arrays are indexed by the step value, so each needs an entry for
			// every step below DONE or the lookup throws.
			titleView.setText(getResources().getStringArray(R.array.array_tutorial_title)[paso.getValue()]);
			String texto = getResources().getStringArray(R.array.array_tutorial)[paso.getValue()];
			// configText, signText and infoText are hidden only when a step has text, and only ENABLE
			// shows them again.
			if (texto.length() == 0) {
				tutorialText.setVisibility(View.GONE);
			} else {
				tutorialText.setText(texto);
				tutorialText.setVisibility(View.VISIBLE);
				configText.setVisibility(View.GONE);
				signText.setVisibility(View.GONE);
				infoText.setVisibility(View.GONE);
			}

			btnOk.setText(getResources().getStringArray(R.array.array_tutorial_ok_commands)[paso.getValue()]);

			String btnKoTxt = getResources().getStringArray(R.array.array_tutorial_ko_commands)[paso.getValue()];
			// An empty KO label hides that button for the step.
			if (btnKoTxt.length() == 0) {
				btnKo.setVisibility(View.GONE);
			} else {
				btnKo.setText(btnKoTxt);
				btnKo.setVisibility(View.VISIBLE);
			}

			switch (paso) {
			case PRESENTACION:
				btnOk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						next();
					}
				});
				break;
			case ANDROID6:

				// ANDROID6 passes by itself below Android M, or when all four permissions and
				// overlay drawing are already granted.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					next();
				} else {
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && Util.canDrawOverlayViews(context)) {
						next();
					} else {
						btnOk.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

									// permisos de micrófono, almacenamiento y teléfono
									if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

										// The answer arrives in onRequestPermissionsResult, which
										// continues from there.
										ActivityCompat.requestPermissions((Activity) context, Constants.FULL_PERMISSIONS, Constants.MY_FULL_PERMISSIONS_REQUEST);

										return;
									}

									if (!Util.canDrawOverlayViews(context)) {
										// After the settings screen, onResume runs tutorial again
										// and this step passes if overlay drawing was granted.
										Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
										startActivity(intent);
										return;
									}

								}

								next();
							}
						});
					}

				}

				break;
			case UPDATE_FROM_FREE:

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Any missing permission or overlay right sends the wizard back one step,
					// where the user is asked again.
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED || !Util.canDrawOverlayViews(context)) {
						prev();
						return;
					}
				}

				next();
				break;
			case FIRMA:
				// A signature being created or already created opens NewSignActivity each time
				// this step is shown; an existing signature skips the step.
				if (settings.isCreating() || settings.isCreated()) {

					Util.log("Firma creando o creada");
					startActivity(new Intent(context, NewSignActivity.class));

				} else {

					if (bioVoxService.signExist()) {
						next();
					} else {

						if (bioVoxService != null && bioVoxService.signExist() && !settings.isCreated() && !settings.isCreating()) {

							Util.log("Existe la firma, paso al siguiente desde: " + paso.toString() + "(" + paso.getValue() + ")");

							next();

						} else {

							btnOk.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									startActivity(new Intent(context, NewSignActivity.class));
								}
							});

						}
					}
				}

				break;
			case CALIBRACION:
				// Goes back when there is no signature or it is still being made, skips when
				// already calibrated, else starts calibration without a back button; on return
				// onResume runs the step again.
				if (!bioVoxService.signExist() || settings.isCreated() || settings.isCreating()) {

					Util.log("No Existe la firma, vuelvo al paso anterior desde: " + paso.toString() + "(" + paso.getValue() + ")");

					prev();
				} else if (settings.isCalibrated()) {

					Util.log("El sistema ya estaba calibrado, avanzo");
					next();

				} else {

					Intent i = new Intent(context, MicCalibrationActivity.class);
					i.putExtra(MicCalibrationActivity.FLAG_NO_BACK_BUTTON, true);
					startActivity(i);

				}
				break;
			case PWD:
				if (!settings.isCalibrated()) {

					Util.log("El sistema no está calibrado, vuelvo al paso anterior desde: " + paso.toString() + "(" + paso.getValue() + ")");
					prev();

				} else if (settings.getFallbackPassword().length() > 3) {

					Util.log("Existe la contraseña, paso al siguiente desde: " + paso.toString() + "(" + paso.getValue() + ")");
					next();

				} else {

					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startActivity(new Intent(context, SetPasswordActivity.class));
						}
					});

				}
				break;
			case SYSTEM_SCREENLOCK:

				// With no password at all, it goes back one step.
				if (settings.getFallbackPassword().length() == 0) {

					Util.log("No Existe la contraseña, vuelvo al paso anterior desde: " + paso.toString() + "(" + paso.getValue() + ")");
					prev();

				} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

					next();

				} else {

					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The system password screen opens and the wizard advances at once,
							// without waiting for its result.
							startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
							next();
						}
					});
				}
				break;
			case ADMIN:

				// ADMIN always advances by itself.
				next();
				
				break;
			case ENABLE:

				// ENABLE needs overlay drawing; without it the wizard goes back one step.
				if (Util.canDrawOverlayViews(context)) {

					configText.setVisibility(View.VISIBLE);
					signText.setVisibility(View.VISIBLE);
					infoText.setVisibility(View.VISIBLE);

					btnOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Pressing OK here turns auto-learning off before advancing.
							settings.setAutoLearn(false);
							next();
						}
					});

				} else {

					Util.log("No tiene permiso para escribir sobre otras aplicaciones");
					prev();

				}

				break;
			default:
				// Any other step value below DONE leaves the wizard as DONE does.
				initApplication();
			}
		}



	}

	/**
	 * Saves the step change before showing it, so the wizard resumes at that step the next time it
	 * starts.
	 */
	protected void next() {
		settings.nextInitStep();
		tutorial();
	}

	protected void prev() {
		settings.prevInitStep();
		tutorial();
	}

	/**
	 * Registered in onCreate for the RESULT_VU_PARAMS action and unregistered in onDestroy.
	 */
	protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context contexto, Intent data) {
			
			if (data.getAction().equals("es.drarerel.dtec.voiceunlock.premium.RESULT_VU_PARAMS")) {

			}
			
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case Constants.MY_FULL_PERMISSIONS_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length == 0) {
				permissionsDenied = true;
				tutorial();
			} else {
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						permissionsDenied = true;
						tutorial();
						return;
					}
				}

				// Returns without advancing; when the user comes back, onResume shows this step
				// again.
				if (!Util.canDrawOverlayViews(context)) {
					startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
					return;
				}

				next();
			}
			return;
		}

		}
	}
	
	
	
	/**
	 * Moves a signature stored under the old file names in filesDir/VoiceUnlock to the new names.
	 * When VU_firma.feat exists, leftover work files are deleted, then either all three old files
	 * (both .cons files present) or just the feature file are copied. Each old file is deleted
	 * only after its copies succeed, so a failed copy is tried again on the next start.
	 */
	public void convertOldVersionFiles() {
		
		// The path ends with a separator, so the file names are simply appended.
		String path = this.getFilesDir() + File.separator + "VoiceUnlock" + File.separator;
		
		// ficheros a convertir
		File VUSignFeats_old = new File(path + "VU_firma.feat");
		
		// si existe el fichero antiguo se copia a la nueva ubicación
		if (VUSignFeats_old.exists()) {
			
			File VUSignCons_old = new File(path + "sign.cons");
			File VUFeatCons_old = new File(path + "feat.cons");
			
			
			// Resto de ficheros a eliminar
			File f = new File(path + "VU.feat.temp");
			f.delete();
			f = new File(path + "VU.feat");
			f.delete();
			f = new File(path + "VU.feat.ok");
			f.delete();
			f = new File(path + "VU_efectivo.feat");
			f.delete();
			f = new File(path + "VU.feat.temp");
			f.delete();
			
			if (VUSignCons_old.exists() && VUFeatCons_old.exists()) {
				
				File fSignFeatsFileName = new File(path + "VU.sign.feat");
				File fConsSignFileName = new File(path + "VU.sign.cons");
				File fConsSignFeatsFileName = new File(path + "VU.sign.feat.cons");
				
				try {
					
					BioVoxService.copyFile(VUSignFeats_old, fSignFeatsFileName);
					BioVoxService.copyFile(VUSignCons_old, fConsSignFileName);
					BioVoxService.copyFile(VUFeatCons_old, fConsSignFeatsFileName);
					
					// Old files are removed once copied, so later starts do not copy them over a
					// newer signature.
					VUSignCons_old.delete();
					VUFeatCons_old.delete();
					VUSignFeats_old.delete();
					
				} catch (IOException e) {
				}
				
			} else { 
				
				File fSignFeatsFileName = new File(path + "VU.sign.feat");
				
				try {
					
					BioVoxService.copyFile(VUSignFeats_old, fSignFeatsFileName);
					VUSignFeats_old.delete();
					
				} catch (IOException e) {
				}
				
				
			}   
		}
		
	}
	
}
