package es.mivelin.voiceunlock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.service.KeyguardService;
import es.mivelin.voiceunlock.util.Util;

/**
 * 	Actividad que configura las Settings generales de la aplicación.
 *
 */
public class SettingsActivity extends BaseActivity
{
	/** Objeto servicio para el bloqueo/desbloqueo por voz*/
	protected KeyguardService keyguardService;
	protected boolean keyguardServiceBound;
	
	/** Código de petición usado al enviar las razones de desinstalación*/
	protected final int SEND_UNINSTALL_REASONS_RESULT = 56897845;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTheme(settings.currentSettingsTheme());
		setContentView(R.layout.activity_settings);
		
		TextView titleText = (TextView) findViewById(R.id.txt_title);
		titleText.setTypeface(bariolBold);
		
		TextView versionText = (TextView) findViewById(R.id.txt_version);
		versionText.setTypeface(bariolRegular);
		String txt_version = getResources().getString(R.string.txt_version) + getResources().getString(R.string.version);
		versionText.setText(txt_version);

		TextView lastUnlockTimeTitle = (TextView)findViewById(R.id.txt_lastUnlockTime_title);
		lastUnlockTimeTitle.setTypeface(bariolRegular, Typeface.NORMAL);
		TextView lastUnlockTime = (TextView)findViewById(R.id.txt_lastUnlockTime);
		lastUnlockTime.setTypeface(bariolRegular, Typeface.ITALIC );
		lastUnlockTime.setText(settings.previousUnlockDate()+" ");
		
		Util.coloreView(context, findViewById(R.id.btn_back), false);
		Util.coloreView(context, findViewById(R.id.btn_uninstall), false);
		
		// The result defaults to cancelled, so a caller that started this screen for a result gets
		// RESULT_CANCELED unless a later step overrides it.
		this.setResult(Activity.RESULT_CANCELED,null);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		Intent bindIntent =  new Intent(getApplicationContext(),KeyguardService.class);
    	// BIND_AUTO_CREATE creates the service if it is not running. keyguardService is only
    	// filled later, when the connection callback runs.
    	keyguardServiceBound = bindService(bindIntent, keyguardServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		Util.log("SettingsActivity::onStop");
		// Unbinds whenever onStart bound, whether or not the service has connected.
		if (keyguardServiceBound && keyguardServiceConnection != null)
		{
			Util.log("SettingsActivity::onStop -> UnBind KeyguardService");
			unbindService(keyguardServiceConnection);
			keyguardService = null;
		}
	}
	
	/**
	 *  Método que promociona a una versión Premium.
	 *  @param view vista que produce el evento.
	 */
	public void promoteToPremium(View view)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getString(R.string.txt_premium_upgrade_url)));
		startActivity(intent);
	}
	
	/**
	 * Este método solicitará al usuario que introduzca su firma de desbloqueo y tras autenticarle correctamente desinstalará VoiceUnlock.
	 * @param view View que ha producido el evento.
	 */
	public void uninstallVoiceUnlock(View view)
	{
		Intent i = new Intent(context,ConfirmActivity.class);
		// Request code 6 must match the case in onActivityResult. The reasons menu opens only when
		// the confirmation returns RESULT_OK.
		i.putExtra(ConfirmActivity.TXT_CONFIRM_TYPE, ConfirmActivity.TIPO_DESINSTALAR);
		startActivityForResult(i, 6);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Intent intent;
		switch(requestCode)
		{
			case 6:
				if (resultCode == Activity.RESULT_OK)
					showUninstallationReasonsMenu();
				break;
			// This runs when the email chooser returns. resultCode is not checked, so the
			// uninstall screen follows whether or not a mail was sent.
			case SEND_UNINSTALL_REASONS_RESULT:
				// ACTION_UNINSTALL_PACKAGE exists from API 14. Older releases get ACTION_DELETE
				// with the same package URI.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
				else
					intent = new Intent(Intent.ACTION_DELETE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setData(Uri.fromParts("package", context.getPackageName(), null));
				// Settings change only if some activity can handle the uninstall intent. Otherwise
				// nothing is reset and nothing starts.
				if (intent.resolveActivity(context.getPackageManager()) != null) {
					// The fallback password and lock manager are cleared before the uninstaller
					// opens. They stay cleared even if the user then cancels the uninstall.
					settings.setFallbackPassword("");
					settings.setLockManagerIsUserEnabled(false);
		            startActivity(intent);
		        }
				break;
		}
	}
	
	/**
	 * Muestra el menú de razones de desinstalación.
	 */
	public void showUninstallationReasonsMenu()
	{
		TextView tituloTV = new TextView(context);
		tituloTV.setText(R.string.txt_uninstallation_reasons_title);
		tituloTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.spinner_title_text_size));
		int innerMargin = getResources().getDimensionPixelSize(R.dimen.general_inner_margin);
		int generalPadding = getResources().getDimensionPixelSize(R.dimen.general_padding);
		tituloTV.setPadding(generalPadding, innerMargin, generalPadding, innerMargin);
		tituloTV.setTypeface(bariolBold, Typeface.NORMAL); 
		// Themes that tint dialogs get a theme-coloured title background with default-coloured
		// text. Other themes keep the default background with app-coloured text.
		if (settings.themeApplyBackgroundToDialog(settings.currentThemeIndex()))
		{
			tituloTV.setTextColor(Util.getAttrColor(context, R.attr.default_color));
			tituloTV.setBackgroundColor(Util.getAttrColor(context, R.attr.theme_color));
		}	
		else
			tituloTV.setTextColor(Util.getAttrColor(context, R.attr.app_color));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, settings.currentDialogTheme()));
		builder.setCustomTitle(tituloTV);
		// Creamos un EditTExt para el caso de que el usuario se moleste con la app y quiera decir por qué 
		final EditText otherReasonEdTxt = new EditText(this);
		otherReasonEdTxt.setSingleLine(false);
		otherReasonEdTxt.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		otherReasonEdTxt.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
		otherReasonEdTxt.setVisibility(View.GONE);
		
		builder.setMultiChoiceItems(R.array.array_uninstallation_reasons, null,
				new DialogInterface.OnMultiChoiceClickListener() 
		{	
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) 
			{
				// After every toggle the positive button is re-evaluated, so Uninstall stays
				// enabled only while at least one reason is checked.
				switch(which)
				{
					// Entry 5 of array_uninstallation_reasons shows or hides the free-text box.
					// Its text reaches the mail only when it is not empty.
					case 5:
						if (isChecked)
							otherReasonEdTxt.setVisibility(View.VISIBLE);
						else
							otherReasonEdTxt.setVisibility(View.GONE);
						break;
				}
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(anyReasonChecked(((AlertDialog)dialog).getListView()));
			}
		});
		builder.setView(otherReasonEdTxt);
		builder.setPositiveButton(R.string.txt_uninstall,			
				new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Uninstall(dialog, otherReasonEdTxt.getText().toString());
			}
		});
		
		AlertDialog dialog = builder.create();
		// The positive button exists only after show(), so its first enabled state is set in the
		// show listener. It starts disabled because nothing is checked yet.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {	
			@Override
			public void onShow(DialogInterface dialog) 
			{
				((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(anyReasonChecked(((AlertDialog)dialog).getListView()));
			}
		});
		dialog.show();
		
		// Below API 21 the platform title divider is recoloured. It is looked up by name in the
		// android package and skipped if the lookup finds nothing.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) 
		{
			int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
			View divider = dialog.findViewById(dividerId);
			if (divider != null)
				divider.setBackgroundColor(Util.getColor(context, R.attr.app_color));
		}	
	}
	
	/**
	 * Devuelve un booleano que indica si se ha marcado alguna de las opciones del listView indicado.
	 * @param lv ListView en el que buscar.
	 * @return true si se ha marcado alguna opción, false en otro caso.
	 */
	protected boolean anyReasonChecked(ListView lv)
	{
		// Returns false for an empty list.
		for(int i=0;i<lv.getCount();i++)
			if (lv.isItemChecked(i))
				return true;
		return false;
	}
	
	/**
	 * Construye un intent para enviar un correo electrónico al departamento de soporte
	 * indicando las causas por las que se cree que el usuario no esté satisfecho con la aplicación.
	 * @param dialog Diálogo con las razones de desinstalación marcadas.
	 * @param otherReasonTxt String que corresponde al motivo específico no fijado que ha seleccionado el usuario.
	 */
	protected void Uninstall(DialogInterface dialog, String otherReasonTxt)
	{
		ListView lv = ((AlertDialog)dialog).getListView();
		final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", getString(R.string.txt_dtec_support_mail), null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.txt_uninstallation_reasons_mail_subject));
		String texto = getString(R.string.txt_uninstallation_reasons_mail_text);
		for (int i=0; i< lv.getCount(); i++)
		{
			if(lv.isItemChecked(i))
				texto += "\n\n - " + lv.getItemAtPosition(i).toString();
		}
		// Example: body text, then "\n\n - A" and "\n\n - B" for two checked reasons, then "\n\t"
		// plus the free text, then device info.
		if (otherReasonTxt.length() > 0)
			texto += "\n\t" + otherReasonTxt;
		texto += "\n\n" + Util.getDeviceInfo(context);
		// VoiceUnlock details are appended only when a voice signature exists.
		if (bioVoxService.signExist())
			texto += Util.getVUInfo(context, settings, bioVoxService) + "\n\n";
		emailIntent.putExtra(Intent.EXTRA_TEXT, texto);
		// The chooser is started for a result so that returning from it moves on to the uninstall
		// step.
		startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.txt_contact_us_menu_title)),
				SEND_UNINSTALL_REASONS_RESULT);
	}

	/**
	 * Método que cierra la Actividad activa y recupera la anterior
	 * @param view Ambito de la interfaz GUI.
	 */
	public void close(View view)
	{
		finish();
	}
	
	/**
	 * ServiceConnection necesaria para conectarnos a KeyguardService
	 */
	protected ServiceConnection keyguardServiceConnection = new ServiceConnection()
	{
		@Override
	    public void onServiceConnected(ComponentName className, IBinder binder) 
		{
	    	keyguardService = ((KeyguardService.KeyguardServiceBinder) binder).getService();
	     }
		@Override
	    public void onServiceDisconnected(ComponentName className) 
	    {
	    	keyguardService = null;
	    }
    };
}
