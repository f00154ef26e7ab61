/*
 * Records a voice sample and turns it into a voice signature through the bound BioVox service,
 * either creating a new one or improving the current one depending on an intent extra, then lets
 * the user keep or discard it. refresh() picks the recommendations pager and one of three panels
 * (initial, spinner, results) from the creating, created, updating and updated flags in settings;
 * it runs on resume, when the services connect and on each progress broadcast. Starting a
 * recording shows the recorder and starts a five-minute countdown that colours the control button
 * and circular progress bar by elapsed time. Stopping cancels it and, when the user asked to stop,
 * computes the signature in an AsyncTask whose result shows either the results or a retry message.
 * The ok button saves the signatures and the cancel button restores the previous one, each also
 * copying the recording mode between its main and auxiliary settings.
 */
package es.mivelin.voiceunlock.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.component.BaseScrollView;
import es.mivelin.voiceunlock.model.BioVoxResult;
import es.mivelin.voiceunlock.model.Constants;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.util.Util;

/**
 * Clase por la que se realiza la creación de la firma para la autenticación por voz.
 * También se lanzaría en caso de que se produzca la readaptación de la firma desde un intent.
 */
public class NewSignActivity extends BioVoxActivity {

	public static final int ACTIVITY_RESULT_SIGN = 2;

	/**
	 * When this extra is true in the launching intent, onCreate sets tipo to MEJORA_SUPERVISADA
	 * instead of CREACION, which changes the texts, the spinner message and the service call used
	 * in recordDidStop.
	 */
	public static final String EXTRA_MEJORAR_FIRMA_ACTUAL = "EXTRA_MEJORAR_FIRMA_ACTUAL";

	protected ViewPager viewPager;
	/**
	 * refresh() swaps the pager between this adapter and updatePagerAdapter according to the
	 * settings flags.
	 */
	protected CreationPagerAdapter creationPagerAdapter;
	protected UpdatePagerAdapter updatePagerAdapter;

	protected ViewGroup mainView;

	protected ViewGroup recorderView;
	protected ViewGroup resultsView;

	protected Button prevPageButton;
	protected Button nextPageButton;
	protected BaseScrollView messageScroll;

	protected Button okButton;
	protected Button cancelButton;

	protected TextView percentageText;
	protected TextView confirmationText;

	protected TextView qualityLevel;

	protected final Handler scrollHandler = new Handler();

	/**
	 * Created in onCreate, started in startRecording and cancelled in recordDidStop.
	 */
	protected CountDownTimer recordTimer;
	/**
	 * Colour stage of the recording UI, from 0 to 3; it only advances inside onTick and goes back
	 * to 0 in onFinish.
	 */
	protected int progresoColor = 0;
	/**
	 * Every tick clears this handler's pending posts before posting, so at most one progress
	 * update waits in the queue.
	 */
	protected Handler progressHandler = new Handler();

	/**
	 * Registered in onCreate and unregistered in onDestroy: a progress broadcast redraws the
	 * panels from the settings flags and the end broadcast closes the activity.
	 */
	protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("VOICEPRINT_PROGRESS")) {
				refresh();
			} else if (intent.getAction().equals("VOICEPRINT_PROGRESS_END")) {
				finish();
			}
		}
	};

	@Override
	protected void onBioVoxServicesConnected() {
		// showResults reads the quality from bioVoxService, so the panels are redrawn once the
		// service is bound.
		refresh();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.tipo = getIntent().getBooleanExtra(EXTRA_MEJORAR_FIRMA_ACTUAL, false)? TipoBioVox.MEJORA_SUPERVISADA : TipoBioVox.CREACION;

		this.setContentView(R.layout.activity_new_sign);

		action = getString(R.string.txt_record);

		mainView = (ViewGroup)findViewById(R.id.div_main);

		recorderView = (ViewGroup)findViewById(R.id.div_recorder);
		resultsView = (ViewGroup)findViewById(R.id.div_resultados);
		nextPageButton = (Button)findViewById(R.id.btn_next);
		prevPageButton = (Button)findViewById(R.id.btn_prev);
		messageScroll = (BaseScrollView)findViewById(R.id.div_scroll_message);
		viewPager = (ViewPager)findViewById(R.id.div_recommendations_pager);
		instructionsText = (TextView)findViewById(R.id.txt_instructions);
		messageText = (TextView)findViewById(R.id.txt_message);

		// In improvement mode the instructions and message texts are replaced; in creation mode
		// they keep their layout values.
		if (tipo == TipoBioVox.MEJORA_SUPERVISADA) {
			title = getString(R.string.txt_title_improve_sign);
			instructionsText.setText(R.string.txt_instrucciones_mejora);
			messageText.setText(R.string.txt_improve_voiceprint_message);
		} else {
			title = getString(R.string.txt_title_new_sign);
		}

		// Reaching the end of the message hides the next-page button, since there is nothing
		// further to show.
		messageScroll.setOnScrollEndReachedListener(new BaseScrollView.OnScrollEndReachedListener() {
			@Override
			public void onScrollEndReached(BaseScrollView scroll) {
				nextPageButton.setVisibility(View.INVISIBLE);
			}
		});

		// The previous-page button is shown only away from the top (t == 0 hides it), and any
		// scroll makes the next-page button visible again after the end listener hid it.
		messageScroll.setOnScrollChangedListener(new BaseScrollView.OnScrollChangedListener() {
			@Override
			public void onScrollChanged(BaseScrollView scrollView, int l, int t, int oldl, int oldt) {
				if (t == 0) {
					prevPageButton.setVisibility(View.INVISIBLE);
				} else {
					prevPageButton.setVisibility(View.VISIBLE);
				}

				if (nextPageButton.getVisibility() == View.INVISIBLE) {
					nextPageButton.setVisibility(View.VISIBLE);
				}
			}
		});

		creationPagerAdapter = new CreationPagerAdapter();
		updatePagerAdapter = new UpdatePagerAdapter();

		percentageText = (TextView)findViewById(R.id.txt_quality_percentage);
		percentageText.setTypeface(bariolRegular);
		qualityLevel = (TextView)findViewById(R.id.txt_quality_level);
		qualityLevel.setTypeface(bariolRegular);
		confirmationText = (TextView)findViewById(R.id.txt_guardar);
		confirmationText.setTypeface(bariolRegular);

		okButton = (Button)findViewById(R.id.btn_check);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationManager mNotifyMgr =
						(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				mNotifyMgr.cancel(Constants.VU_RESULT_NOTIFICATION_ID);
				// Copies the current recording mode into the auxiliary value, so a later cancel or
				// close restores this one.
				settings.setModoGrabacionAux(settings.modoGrabacion());
				if (bioVoxService != null) {
					bioVoxService.saveSignatures(true, maxSilVolume);

					// Calibration is launched only when the service is bound and the tutorial
					// state has reached DONE or later; the activity finishes in every case.
					if (settings.initStep().getValue() >= VUSettings.TutorialStates.DONE.getValue()) {
						startActivity(new Intent(context, MicCalibrationActivity.class));
					}
				}
				finish();
			}
		});

		cancelButton = (Button)findViewById(R.id.btn_close);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.log("Descarto la firma calculada");
				NotificationManager mNotifyMgr =
						(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				mNotifyMgr.cancel(Constants.VU_RESULT_NOTIFICATION_ID);
				// Discarding brings back the recording mode kept in the auxiliary value and asks
				// the service to restore the previous signature.
				settings.setModoGrabacion(settings.modoGrabacionAux());
				if (bioVoxService != null) {
					bioVoxService.restoreSignature();
				}
				finish();
			}
		});

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("VOICEPRINT_PROGRESS");
		intentFilter.addAction("VOICEPRINT_PROGRESS_END");
		registerReceiver(updateReceiver, intentFilter);

		// 300000 ms in ticks of 1000 ms, so up to 300 ticks for a full five-minute recording.
		recordTimer = new CountDownTimer(300000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Remaining seconds are truncated by integer division; for example with 240500 ms
				// left the remaining count is 240 and progress is MAX_SECONDS_TO_CREATE_SIGN minus
				// 240.
				final long progress = Constants.MAX_SECONDS_TO_CREATE_SIGN - (millisUntilFinished / 1000L);
				Util.log("Progreso " + progress + " sg.");
				progressHandler.removeCallbacksAndMessages(null);
				progressHandler.post(new Runnable() {
					@Override
					public void run() {
						Util.log("Actualizo el Progreso a " + progress + " s.");
						TextView txt = (TextView) findViewById(R.id.txt_record_time);
						txt.setText(progress + NewSignActivity.this.getString(R.string.seconds_unit));
						ProgressBar pb = (ProgressBar) findViewById(R.id.circular_progress_bar);
						Drawable boton = findViewById(R.id.btn_control).getBackground();
						// During a recording progresoColor only moves forward, 0 to 1 to 2 to 3, and
						// each colour change happens only from the stage before it. Each filter is
						// therefore applied once rather than on every tick.
						if (progress < 60 && progresoColor == 0) {
							progresoColor = 1;
							boton.setColorFilter(Color.HSVToColor(new float[]{36.f, 0.f, 0.5f}), PorterDuff.Mode.SRC_ATOP);
						} else if (progress >= 60 && progress < 120 && progresoColor == 1) {
							progresoColor = 2;
							boton.setColorFilter(Color.HSVToColor(new float[]{36.f, 1.f, 0.9f}), PorterDuff.Mode.SRC_ATOP);
						} else if (progress >= 120 && progresoColor == 2) {
							progresoColor = 3;
							boton.setColorFilter(Color.HSVToColor(new float[]{120.f, 0.75f, 0.5f}), PorterDuff.Mode.SRC_ATOP);
							pb.getProgressDrawable().setColorFilter(Color.HSVToColor(new float[]{120.f, 0.75f, 0.5f}), PorterDuff.Mode.MULTIPLY);
							pb.setMax(180);
						}
						// Below 120 s the bar cycles once a minute, for example 75 s gives 15 out
						// of a 60 maximum; from 120 s on it counts against the 180 maximum, for
						// example 150 s gives 30.
						if (progress < 120) {
							pb.setProgress((int) (progress % 60));
						} else {
							pb.setProgress((int) ((progress - 120) % 180));
						}
					}
				});
			}

			@Override
			public void onFinish() {
				// Runs both when the countdown ends and when recordDidStop calls it directly,
				// resetting the timer UI either way.
				Util.log("Fin del contador.");
				progressHandler.removeCallbacksAndMessages(null);
				progressHandler.post(new Runnable() {
					@Override
					public void run() {
						Util.log("Actualizo el estado final del contador.");
						TextView txt = (TextView) findViewById(R.id.txt_record_time);
						txt.setText("");
						ProgressBar pb = (ProgressBar) findViewById(R.id.circular_progress_bar);
						// ProgressBar clamps the value to its current maximum, so 300 fills the
						// bar, and the later setMax(60) keeps it full.
						pb.setProgress(300);
						View boton = findViewById(R.id.btn_control);
						boton.getBackground().clearColorFilter();
						((ProgressBar) findViewById(R.id.circular_progress_bar)).getProgressDrawable().clearColorFilter();
						// The next recording starts again from the first colour stage and maximum.
						progresoColor = 0;
						pb.setMax(60);
					}
				});
			}
		};

		// Applies the same colouring to the back, previous, next, check and close buttons.
		Util.coloreView(	context,
				findViewById(R.id.btn_back),
				false);

		Util.coloreView(	context,
				findViewById(R.id.btn_prev),
				false);

		Util.coloreView(	context,
				findViewById(R.id.btn_next),
				false);

		Util.coloreView(	context,
				findViewById(R.id.btn_check),
				false);

		Util.coloreView(	context,
				findViewById(R.id.btn_close),
				false);
	}

	/**
	 * Returns the message to the top and sets the page buttons to match that position: previous
	 * hidden, next visible.
	 */
	protected void resetScroll() {
		messageScroll.smoothScrollTo(0, 0);
		prevPageButton.setVisibility(View.INVISIBLE);
		nextPageButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	/**
	 * The pager shows creation recommendations while a signature is being or has been created,
	 * update recommendations otherwise. The panel is the spinner while work is in progress, the
	 * results once it has finished, and the initial panel when neither holds.
	 */
	protected void refresh() {
		if (settings.isCreating() || settings.isCreated()) {
			viewPager.setAdapter(creationPagerAdapter);
		} else {
			viewPager.setAdapter(updatePagerAdapter);
		}

		if (settings.isCreating() || settings.isUpdating()) {
			showSpinner();
		} else {
			if (settings.isCreated() || settings.isUpdated()) {
				showResults();
			} else {
				showInit();
			}
		}
	}

	/**
	 * Leaves without touching the signature, only putting back the recording mode saved in the
	 * auxiliary value.
	 */
	public void close(View view) {
		settings.setModoGrabacion(settings.modoGrabacionAux());
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the failure is only logged and destruction goes on.
		try {
			unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			Util.log(e.toString());
		}
	}

	public void record(View view) {
		accion();
	}

	@Override
	protected void startRecording() {
		showRecording();
		if (tipo == TipoBioVox.CREACION) {
			settings.resetModoGrabacion();
		}
		recordTimer.start();
		super.startRecording();
	}

	@Override
	protected void recordDidStop(final boolean userAsked, final boolean recorderIsLocked) {
		// CountDownTimer.cancel does not call onFinish, so it is called directly here to clear the
		// time text, colours and bar maximum.
		resetScroll();
		recordTimer.cancel();
		recordTimer.onFinish();
		super.recordDidStop(userAsked, recorderIsLocked);
		// Only a stop requested by the user leads to computing a signature; any other stop just
		// resets the recording UI.
		if (userAsked) {
			showSpinner();

			// Tarea asíncrona que calcula la firma de voz con el servicio BioVox.
			final short[] samples = preprocessByteArrayOutputStream.size() >= 0
					? getAudioSamples (preprocessByteArrayOutputStream)
					: null;
			// The computation runs on a background thread and the outcome is handled in
			// onPostExecute on the UI thread.
			final AsyncTask<Void, Void, BioVoxResult> tarea = new AsyncTask<Void, Void, BioVoxResult>() {
				@Override
				protected BioVoxResult doInBackground(Void... params) {
					BioVoxResult result;
					// With no bound service the result is (-1, 0), which onPostExecute treats as a
					// failure.
					if (bioVoxService != null) {
						float[] signatureResult;
						// Improvement mode refines the existing voiceprint with the new samples;
						// creation mode computes a new one from the buffer, both at
						// RECORDER_SAMPLERATE.
						if (tipo == TipoBioVox.MEJORA_SUPERVISADA) {
							Util.log("Inicio la Mejora supervisada");
							signatureResult =  bioVoxService.supervisedImproveVoiceprint(samples, Constants.RECORDER_SAMPLERATE);
						} else {
							Util.log("Inicio la Creación");
							signatureResult = bioVoxService.calculateSignatureFromBuffer(samples, Constants.RECORDER_SAMPLERATE);
						}
						result = new BioVoxResult(signatureResult);
					} else {
						result = new BioVoxResult(-1.f, 0.f);
					}
					return result;
				}

				@Override
				protected void onPostExecute(BioVoxResult result) {
					super.onPostExecute(result);
					// The recording buffers are released before any panel is shown, whatever the
					// result.
					liberarBuffers();
					// The signature only counts as valid when result0 is 0, result1 is 1 and the
					// service is still bound. Anything else, including the -1 result for an
					// unbound service, shows the retry message on the spinner panel, which a
					// progress broadcast handled first may have hidden.
					if ((int)result.result0 == 0 && bioVoxService != null && (int)result.result1 == 1) {
						showResults();
					} else {
						mainView.setVisibility(View.GONE);
						spinner.setVisibility(View.VISIBLE);
						spinnerText.setText(getResources().getString(R.string.txt_problems_during_sign_creation_try_again));
						progressBar.setVisibility(View.GONE);
						cancelButton.setVisibility(View.VISIBLE);
					}
				}
			};

			Util.log("Voy a crear");
			try {
				// From Honeycomb on, executeOnExecutor with the thread pool lets the task run in
				// parallel instead of waiting behind other tasks on the default serial executor.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					tarea.execute();
				} else {
					tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				Util.log("Ejecutando tarea asincrona para crear.");
			} catch (IllegalStateException e) {
				Util.log("Cancelo las tareas pendientes");
				tarea.cancel(true);
				spinnerText.setText(getResources().getString(R.string.txt_problems_during_sign_creation_try_again));
				progressBar.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * First nudges the message up by scroll_step_offset, then pages down after a 25 ms pause, so
	 * the page move starts from the nudged position.
	 */
	public void nextPag(View view) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageScroll.scrollBy(0, -Constants.scroll_step_offset);
				// The pause runs on a background thread so the UI thread is not blocked while
				// waiting.
				AsyncTask<Void, Void, Void> pagina = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... voids) {
						try {
							Thread.sleep(25);
						} catch (InterruptedException e) {
						}
						// Pages down after the 25 ms pause, on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								messageScroll.pageScroll(View.FOCUS_DOWN);
							}
						});
						return null;
					}
				};
				pagina.execute();
			}
		});
	}

	/**
	 * Mirror of nextPag: nudges the message down by scroll_step_offset, then pages up after the
	 * same 25 ms pause.
	 */
	public void prevPag(View view) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageScroll.scrollBy(0, Constants.scroll_step_offset);
				AsyncTask<Void, Void, Void> pagina = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... voids) {
						try {
							Thread.sleep(25);
						} catch (InterruptedException e) {
						}
						// Pages up after the 25 ms pause, on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								messageScroll.pageScroll(View.FOCUS_UP);
							}
						});
						return null;
					}
				};
				pagina.execute();
			}
		});
	}

	/**
	 * Clears both progress and result notifications and shows the main panel with instructions,
	 * hiding the recorder, results, buttons and spinner.
	 */
	protected void showInit() {
		NotificationManager mNotifyMgr =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(Constants.VU_PROGRESS_NOTIFICATION_ID);
		mNotifyMgr.cancel(Constants.VU_RESULT_NOTIFICATION_ID);
		instructionsText.setVisibility(View.VISIBLE);
		controlButton.setEnabled(true);
		recorderView.setVisibility(View.GONE);
		// The message text is disabled here and in showSpinner, and enabled only while recording
		// in showRecording.
		messageText.setEnabled(false);
		resultsView.setVisibility(View.GONE);
		confirmationText.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		mainView.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);
	}

	protected void showRecording() {
		resetScroll();
		recorderView.setVisibility(View.VISIBLE);
		controlButton.setEnabled(true);
		messageText.setEnabled(true);
		instructionsText.setVisibility(View.GONE);
		resultsView.setVisibility(View.GONE);
		confirmationText.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		mainView.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.GONE);
	}

	/**
	 * The spinner text says updating when the settings report an update in progress or the
	 * activity is in improvement mode, and creating otherwise.
	 */
	protected void showSpinner() {
		NotificationManager mNotifyMgr =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(Constants.VU_RESULT_NOTIFICATION_ID);
		progressBar.setVisibility(View.VISIBLE);
		if (settings.isUpdating() || (tipo == TipoBioVox.MEJORA_SUPERVISADA)) {
			spinnerText.setText(getResources().getString(R.string.txt_updating_voiceprint_txt));
		} else {
			spinnerText.setText(getResources().getString(R.string.txt_creating_voiceprint_txt));
		}
		spinnerText.setVisibility(View.VISIBLE);
		instructionsText.setVisibility(View.GONE);
		recorderView.setVisibility(View.GONE);
		messageText.setEnabled(false);
		resultsView.setVisibility(View.GONE);
		confirmationText.setVisibility(View.GONE);
		okButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		mainView.setVisibility(View.GONE);
		spinner.setVisibility(View.VISIBLE);
	}

	/**
	 * With the service bound, the quality is scaled to a percentage, for example 0.734 becomes
	 * 73.4 and is shown as "73% - ".
	 */
	protected void showResults() {
		NotificationManager mNotifyMgr =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(Constants.VU_PROGRESS_NOTIFICATION_ID);

		if (bioVoxService != null) {
			float percentage = bioVoxService.signatureQuality() * 100.f;
			// A negative quality or no signature ends the activity: with an earlier voiceprint
			// (quality at least 0) the stored signatures are reloaded, otherwise the created and
			// updated flags are cleared.
			if (percentage < 0 || !bioVoxService.signExist()) {
				if (settings.lastVoiceprintQuality() >= 0) {
					bioVoxService.loadSignatures();
				} else {
					settings.setUpdated(false);
					settings.setCreated(false);
				}
				finish();
				return;
			}
			percentageText.setText(((int)percentage) + "% - ");
			qualityLevel.setText(voiceprintQualityTextFromPercentage(percentage));

			TextView lastQualityTxt = (TextView)findViewById(R.id.txt_last_quality_text);
			float lastVQ = settings.lastVoiceprintQuality() * 100.f;
			// A negative last quality means there is no previous voiceprint, so the user is asked
			// to save; otherwise the previous percentage is shown and the user is asked to confirm
			// overwriting it.
			if (lastVQ < 0) {
				lastQualityTxt.setVisibility(View.GONE);
				confirmationText.setText(getResources().getString(R.string.txt_save_question));
			} else {
				lastQualityTxt.setTypeface(bariolLight);
				lastQualityTxt.setVisibility(View.VISIBLE);
				lastQualityTxt.setText(getResources().getString(R.string.txt_last_voiceprint_quality) + ": " + ((int) lastVQ) + "%");
				confirmationText.setText(getResources().getString(R.string.txt_confirm_override));
			}

			progressBar.setVisibility(View.INVISIBLE);
			okButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			percentageText.setText("");
			qualityLevel.setText("");
			confirmationText.setText("");
			progressBar.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		}

		// Both branches end with the results inside the spinner container and the main panel
		// hidden.
		recorderView.setVisibility(View.GONE);
		instructionsText.setVisibility(View.GONE);
		spinnerText.setVisibility(View.GONE);
		resultsView.setVisibility(View.VISIBLE);
		confirmationText.setVisibility(View.VISIBLE);
		mainView.setVisibility(View.GONE);
		spinner.setVisibility(View.VISIBLE);
	}

	/**
	 * One page per entry of array_recommendations, each a centred text in a padded vertical
	 * LinearLayout; titles count from 1, so position 0 of 5 entries reads "(1/5)".
	 */
	private class CreationPagerAdapter extends PagerAdapter {
		@Override
		public CharSequence getPageTitle(int position) {
			return getResources().getString(R.string.txt_recommendation_title) + " (" + (position + 1) + "/" + getCount() + ")";
		}

		@Override
		public int getCount() {
			return getResources().getStringArray(R.array.array_recommendations).length;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// instantiateItem returns the page view itself, so a view matches only its own key
			// object.
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String texto = getResources().getStringArray(R.array.array_recommendations)[position];
			LinearLayout layout = new LinearLayout(NewSignActivity.this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			int pad = getResources().getDimensionPixelSize(R.dimen.general_inner_margin);
			layout.setPadding(pad, pad, pad, pad);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(layoutParams);
			TextView tv = new TextView(NewSignActivity.this);
			tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			tv.setText(texto);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normal_text_size));
			tv.setGravity(Gravity.CENTER);
			tv.setTypeface(bariolRegular);
			layout.addView(tv);

			container.addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the layout that instantiateItem added to the container for this position.
			container.removeView((LinearLayout) object);
		}
	}

	/**
	 * Same pages as CreationPagerAdapter, built from array_update_recommendations instead.
	 */
	private class UpdatePagerAdapter extends PagerAdapter {
		@Override
		public CharSequence getPageTitle(int position) {
			return getResources().getString(R.string.txt_recommendation_title) + " (" + (position + 1) + "/" + getCount() + ")";
		}

		@Override
		public int getCount() {
			return getResources().getStringArray(R.array.array_update_recommendations).length;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String texto = getResources().getStringArray(R.array.array_update_recommendations)[position];
			LinearLayout layout = new LinearLayout(NewSignActivity.this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			int pad = getResources().getDimensionPixelSize(R.dimen.general_inner_margin);
			layout.setPadding(pad, pad, pad, pad);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(layoutParams);
			TextView tv = new TextView(NewSignActivity.this);
			tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			tv.setText(texto);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.normal_text_size));
			tv.setGravity(Gravity.CENTER);
			tv.setTypeface(bariolRegular);
			layout.addView(tv);

			container.addView(layout);
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((LinearLayout)object);
		}
	}
}
