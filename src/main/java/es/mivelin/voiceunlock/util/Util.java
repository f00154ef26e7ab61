/*
 * Static helpers for the voice-unlock app, grouped by concern: files under an external-storage
 * folder named VoiceUnlock, prompt text for the user to read, a reversible string cipher,
 * theme-based tinting of views, sampled and center-cropped bitmap loading, device and settings
 * report strings, and an overlay-permission check. No instances are created, and the only shared
 * state is the two constants. Some methods only work as pairs. encrypt and decrypt apply Base64
 * and AES in mirror order with the same key. Each coloreX entry point sets an initial tint and
 * then installs a listener that retints through the int-attribute overloads.
 */
package es.mivelin.voiceunlock.util;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.model.VUSettings;
import es.mivelin.voiceunlock.service.BioVoxService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Util {
	
	/**
	 * Name of the scratch recording file; getAppPath deletes any file by this name in the app
	 * folder each time it is called.
	 */
	public final static String FILE_NAME_TEMP = "record__temp.raw";
	/**
	 * Key material for both encrypt and decrypt. Its bytes become the AES key, so their count must
	 * be a valid AES key length (16, 24 or 32) or init throws InvalidKeyException. Changing it
	 * makes strings encrypted earlier undecryptable.
	 */
	private final static String KEY = "PLACEHOLDER_KEY!";

	/**
	 * The body is empty, so every Util.log call in this class produces no output, although callers
	 * still build the concatenated message strings.
	 */
	public static void log(String text) {
		 //Auxiliary function to debug the app
	}
	
	public static int getNumberOfCores() {
	    // Counts the processors available to the JVM at the moment of the call; the value can
	    // change while the app runs.
	    return Runtime.getRuntime().availableProcessors();
	}

    // Returns the application's working directory
    public static String getAppPath()
    {
        // Each call creates the VoiceUnlock folder if needed and removes a leftover temp
        // recording, so calling it also resets scratch state; the path is returned whether or not
        // mkdirs succeeded.
        String filepath = Environment.getExternalStorageDirectory().getPath();
        File f = new File(filepath, "VoiceUnlock");
        if(!f.exists()) {
            f.mkdirs();
        }
        
        File tempFile = new File(f.getAbsolutePath(), Util.FILE_NAME_TEMP);
        if(tempFile.exists()) {
        	tempFile.delete();
        }

        return f.getAbsolutePath();
    }

    // Generate a unique filename using current date-time
    public static String getUniqueFilename()
    {
        // The pattern yields 15 characters in the device's local time zone: eight date digits, an
        // underscore and six time digits. Two calls within the same second return the same name.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return sdf.format(new Date());
    }

    // Returns a string containing a sequence of random numbers separated by "-":
    // e.g. "2-9-5-8-7-4"
    protected static String getRandomNumbers(int numberCount)
    {
        String value = "";
        int number = -1;
        Random generator = new Random();

        for (int i = 0; i < numberCount; ++i)
        {
            // A drawn digit is redrawn while it already occurs in value, so every digit in the
            // result is distinct.
            while (number == -1)
            {
                number = generator.nextInt(10);
                if (value.indexOf(String.valueOf(number)) != -1)
                {
                    number = -1;
                }
            }
            value += number;

            // Dashes go after every number except the last, so numberCount 3 gives a shape such as
            // "2-9-5".
            if (i < numberCount - 1)
            {
                value += "-";
            }
            // Reset to -1 so the while loop draws again for the next position.
            number = -1;
        }
        return value;
    }

    // Return a date
    protected static String getDate(Context c, int formatIndex) {
        String strDate = "";
        // formatIndex 0 selects a clock format and 1 a day-and-date format. Any other value,
        // including negatives, selects the combined clock, day and date format. The clock-based
        // formats use a separate string resource from KitKat on.
        switch (formatIndex){
            case 0:
                if(android.os.Build.VERSION.SDK_INT< Build.VERSION_CODES.KITKAT) {
                    strDate = DateFormat.format(c.getString(R.string.clock_format_verify), new Date()).toString();
                } else {
                    strDate = DateFormat.format(c.getString(R.string.clock_format_verify_kitkat), new Date()).toString();
                }
                break;
            case 1:
                strDate = DateFormat.format(c.getString(R.string.day_and_date_format_verify), new Date()).toString();
                break;

            default:
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    strDate = DateFormat.format(c.getString(R.string.clock_day_and_date_format_verify), new Date()).toString();
                } else {
                    strDate = DateFormat.format(c.getString(R.string.clock_day_and_date_format_verify_kitkat), new Date()).toString();
                }
        }
        return strDate;
    }
	
	// Returns the text to be read by the user: a date whose format depends on the attempt number.
    public static String getRandomText(Context context, int attempt) {
        int type;
        // Clamping keeps attempt within the cases getDate distinguishes: attempt 0 gives the
        // clock, 1 the day and date, and 2 or higher the combined format.
        if (attempt > 2) {
            attempt = 2;
        }

        // type is fixed at 1, so the switch always takes the default date branch.
        type = 1;

        String strRT = "";

        switch (type) {
            case 0:
                strRT += getRandomNumbers((attempt + 2) * 2);
                break;
            default:
                strRT += getDate(context, attempt);
                break;
        }
        return strRT;
    }
	
	// AES encrypts plain text and returns it as cipher text.
	public static String encrypt(String valueToEnc) 
			throws NoSuchAlgorithmException, NoSuchPaddingException, 
				InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		
		SecretKeySpec k = new SecretKeySpec(KEY.getBytes(), "AES");
		// "AES" alone lets the provider choose mode and padding, so decrypt must request the
		// identical transformation name to read the output.
		Cipher cp = Cipher.getInstance("AES");
		cp.init(Cipher.ENCRYPT_MODE, k);
        // Plain text bytes, in the platform default charset, are Base64-encoded before encryption,
        // and the ciphertext is Base64-encoded again so the returned string is printable.
        // Base64.DEFAULT inserts line breaks, which decrypt's decoding accepts.
        byte[] encVal = cp.doFinal(Base64.encode(valueToEnc.getBytes(), Base64.DEFAULT));
        
        return Base64.encodeToString(encVal, Base64.DEFAULT);
	}
	
	// Decrypts cipher text and returns it as plain text.
	public static String decrypt(String encryptedValue) 
			throws NoSuchAlgorithmException, NoSuchPaddingException, 
				InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		
		Cipher cp = Cipher.getInstance("AES");
		SecretKeySpec k = new SecretKeySpec(KEY.getBytes(), "AES");
		cp.init(Cipher.DECRYPT_MODE, k);
		// These steps undo encrypt in reverse: outer Base64 decode, AES decryption with the same
		// KEY, then inner Base64 decode back to the original bytes. A wrong key or altered input
		// usually reaches the caller as BadPaddingException or IllegalBlockSizeException.
		byte[] decordedValue = Base64.decode(encryptedValue.getBytes(), Base64.DEFAULT);
		String s = new String(cp.doFinal(decordedValue));
		
		return new String(Base64.decode(s, Base64.DEFAULT));
	}
	
	/**
	 * Copy a file to another path. Returns false if the copy fails.
	 */
	public static boolean CopyFile(String inputFile, String outputFile) {
		Util.log("Copiando archivo "+inputFile+" a "+outputFile);
		
		// Copy using a file channel
	    try {
	    	FileInputStream inStream = new FileInputStream(inputFile);
	    	FileOutputStream outStream = new FileOutputStream(outputFile);
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			// The whole input is copied in one transferTo call, from offset 0 for the channel's
			// current size. FileOutputStream has already created or truncated outputFile. Any
			// exception, such as a missing input, is logged and gives false.
			inChannel.transferTo(0, inChannel.size(), outChannel);
			
			inStream.close();
			outStream.close();
		} catch (Exception e) {
			Util.log("No se pudo copiar el archivo: "+inputFile+" a "+outputFile+": "+e.toString());
			return false;
		}

		return true;
	}
	
	/*
	 * Copies the file into a new temp file in the app directory and returns its path.
	 */
	public static String CopyToTemp(String inputFile, String tempFilePrefix) {
		File tempFile;
		// Open the external storage directory (where all the temp files go)
		String tempDir = Environment.getExternalStorageDirectory() + File.separator + "VoiceUnlock" + File.separator;
		File fTempDir = new File(tempDir);
		fTempDir.mkdirs();
		if(!fTempDir.isDirectory()) {
			Util.log("No se pudo crear el directorio externo: " + tempDir);
			return "";
		}
		Util.log("Directorio externo: " + tempDir);
		
		try {
			// With a null suffix, createTempFile builds the name from the prefix, random digits
			// and ".tmp". It throws IllegalArgumentException when the prefix has fewer than three
			// characters, which the last catch handles.
			tempFile = File.createTempFile(tempFilePrefix, null, fTempDir);
			if(!tempFile.isFile()) {
				Util.log("Archivo temporal creado: "+tempFile.getAbsolutePath());
				return "";
			}
			
			// Copy using a file channel
			String outputFile = tempFile.getAbsolutePath();
			Util.log("Copiando archivo "+inputFile+" a "+outputFile);
			FileInputStream inStream = null;
		    FileOutputStream outStream = null;
			FileChannel inChannel = null;
			FileChannel outChannel = null;
		    try {
		    	inStream = new FileInputStream(inputFile);
		    	outStream = new FileOutputStream(tempFile);
				
				inChannel = inStream.getChannel();
				outChannel = outStream.getChannel();
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} catch (Exception e) {
				Util.log("Error al archivo: "+inputFile+" a "+outputFile);
				// On a copy error the partially written temp file is removed before the
				// empty-string result, so a failed copy does not leave a partial file behind.
				tempFile.delete();
				return "";
			} finally {
				// The closes run on both success and failure. An IOException from a close skips
				// the return below and is caught by the outer handler, which also returns "".
				if(inChannel!=null) inChannel.close();
				if(outChannel!=null) outChannel.close();
				if(inStream!=null) inStream.close();
				if(outStream!=null) outStream.close();
			}

			// The caller receives the absolute path of the filled temp file; every failure path
			// returns the empty string instead of throwing.
			return outputFile;
		} catch (IOException e) {
			Util.log("No se pudo crear el archivo temporal.");
			return "";
		} catch (IllegalArgumentException e) {
			Util.log("Prefijo de archivo temporal demasiado corto (<3 caracteres).");
			return "";
		}
	}
	
	public static boolean MoveFile(String oldLocation, String newLocation) {
		// The source is deleted only after CopyFile reports success. The delete's own result is
		// not checked, so true means the copy succeeded even if the original remains.
		if(CopyFile(oldLocation, newLocation)) {
			new File(oldLocation).delete();
			Util.log("Archivo de origen borrado:" + oldLocation);
			return true;
		}
		return false;
	}
	
	public static void DeleteFile(String file) {
		// File.delete returns false rather than throwing for a missing path, so this is silent for
		// files that do not exist, and the log call runs either way.
		new File(file).delete();
		Util.log("Archivo borrado: " + file);
	}
	
	public static void enableDisableView(View view, boolean enabled) {
	    // Recurses depth-first through ViewGroup children, so the whole subtree ends with the same
	    // enabled flag. Children that were disabled individually are re-enabled when enabled is
	    // true.
	    view.setEnabled(enabled);
	    if ( view instanceof ViewGroup ) {
	      ViewGroup group = (ViewGroup)view;
	      for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
	    	  enableDisableView(group.getChildAt(idx), enabled);
	      }
	    }
	}
	
	/**
	 * Get color asociated to an id of android color [android.R.color.colorId]
	 * @param c Context of searching
	 * @param id id of android resource color
	 * @return int || 0 if the context is null or the color is not found.
	 */
	@SuppressWarnings("deprecation")
	public static int getColor(Context c, int id){
		if (c == null){
			Util.log("getColor: Context es nulo");
			return 0;
		}
		int color = 0;
		try {
			// Context.getColor exists from API 23 (M); older versions use the deprecated
			// Resources.getColor. Because 0 is also a real color value, callers cannot tell a
			// missing color from transparent black.
			color = (Build.VERSION_CODES.M <= android.os.Build.VERSION.SDK_INT) 
					? c.getColor(id) : c.getResources().getColor(id);
		} catch (Resources.NotFoundException nfe){
			Util.log("Excepción al buscar el color con id: " + id + "\n"+nfe.toString());
		}
		return color;
		
	}
	
	/**
	 * Get color asociated to a Resource Theme attribute like [R.attr.Name]
	 * @param c Context of searching
	 * @param id attribute id of R.attrs, like R.attrs.name
	 * @return int || 0 if the context is null.
	 */
	@SuppressWarnings("deprecation")
	public static int getAttrColor(Context c, int id){
		if (c == null){
			Util.log("getColor: Context es nulo");
			return 0;
		}
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = c.getTheme();
		// resolveRefs true follows references to the final value. If the theme lacks the
		// attribute, resolveAttribute returns false and data keeps its initial 0, so the result is
		// 0 in that case too.
		theme.resolveAttribute(id, typedValue, true);
		return typedValue.data;
	}

	/**
	 * Access to values in res/values/colors.
	 * @param c context
	 * @param id int id asociated
	 * @return ColorStateList of id.
	 */
	@SuppressWarnings("deprecation")
	public static ColorStateList getColorStateList(Context c, int id){
		// Uses the same API 23 split as getColor, but without the null-context guard or exception
		// handling, so a null context or missing id propagates as an exception.
		return (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) ? c.getColorStateList(id) : c.getResources().getColorStateList(id);
	}

	@SuppressWarnings("deprecation")
	public static void setViewDrawable(View v, Drawable d){
		// An ImageView receives the drawable as its image content; any other view receives it as
		// its background.
		if (v instanceof ImageView){
			((ImageView)v).setImageDrawable(d);
		} else {
			setViewBackgroundDrawable(v, d);
		}
	}

	@SuppressWarnings("deprecation")
	public static void setViewBackgroundDrawable(View v, Drawable d) {
		// On image views the scale type is set to CENTER_CROP before the background is replaced.
		if (v instanceof ImageView){
			((ImageView)v).setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// setBackground is the API 16 (Jelly Bean) replacement for the deprecated
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
    		v.setBackgroundDrawable(d);
    	} else {
    		v.setBackground(d);
    	}
	}
	
	/**
	 * Change the color of a View on touching;
	 * @param v view
	 * @param defaultOrange if true default status will be app_color else default color
	 */
	public static void coloreView(final Context c, final View v, final boolean defaultOrange) {
		if (c == null || v == null) return;
		
		// The order of the checks matters: CheckBox is a subclass of Button, and Button of
		// TextView, so the most specific type must be tested first or checkboxes would be handled
		// as buttons. Other view types are only logged.
		if(v instanceof CheckBox){
			coloreCheckBox(c, (CheckBox) v);
		} else if(v instanceof Button) {
			coloreButton(c, (Button) v, defaultOrange);
		} else if (v instanceof TextView) {
			coloreTextView(c, (TextView) v, defaultOrange);
		} else if (v instanceof ImageView) {
			coloreImage(c, (ImageView) v, defaultOrange);
			
		} else {
			Util.log("Intento de colorear un objeto de tipo: "+v.getClass().toString());
		}
	}
	private static void coloreButton(final Context c, final Button v, final boolean defaultOrange){
		// Initial tint: a disabled view gets disabled_color regardless of defaultOrange, and an
		// enabled one gets app_color or default_color.
		if(!v.isEnabled()) coloreButton(c, v, R.attr.disabled_color);
		else {
			if(defaultOrange)coloreButton(c, v, R.attr.app_color);
			else coloreButton(c, v, R.attr.default_color);
		}
		// The listener replaces any touch listener already set on the view. Returning false leaves
		// the event unconsumed, so normal click handling still runs. ACTION_DOWN applies
		// pressed_color, and ACTION_UP restores the tint chosen by defaultOrange without
		// rechecking the enabled state.
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					coloreButton(c, (Button) v, R.attr.pressed_color);
					break;
				case MotionEvent.ACTION_UP:
					if(defaultOrange)coloreButton(c, (Button) v, R.attr.app_color);
					else coloreButton(c, (Button) v, R.attr.default_color);
				default:
					break;
				}
				return false;
			}
		});
	}

	public static void coloreButton(Context c, Button v, int colorId) {
		// Tints the background drawable with SRC_ATOP, using the theme color behind the attribute.
		// The button must have a background, since getBackground is dereferenced directly.
		v.getBackground().setColorFilter(getAttrColor(c, colorId), PorterDuff.Mode.SRC_ATOP);
	}

	private static void coloreImage(final Context c, final ImageView v, final boolean defaultOrange){
		// Uses the same scheme as the private coloreButton, but the int overload tints the image
		// content instead of the background.
		if(!v.isEnabled()) coloreImage(c, v, R.attr.disabled_color);
		else {
			if(defaultOrange)coloreImage(c, v, R.attr.app_color);
			else coloreImage(c, v, R.attr.default_color);
		}
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						coloreImage(c, (ImageView) v, R.attr.pressed_color);
						break;
					case MotionEvent.ACTION_UP:
						if(defaultOrange)coloreImage(c, (ImageView) v, R.attr.app_color);
						else coloreImage(c, (ImageView) v, R.attr.default_color);
					default:
						break;
				}
				return false;
			}
		});
	}

	public static void coloreImage(Context c, ImageView v, int colorId) {
		// ImageView.setColorFilter tints the image drawable, while coloreImageBackground below
		// tints the background drawable.
		v.setColorFilter(getAttrColor(c, colorId), PorterDuff.Mode.SRC_ATOP);
	}

	public static void coloreImageBackground(Context c, ImageView v, int colorId){
		v.getBackground().setColorFilter(getAttrColor(c, colorId), PorterDuff.Mode.SRC_ATOP);
	}



	private static void coloreTextView(final Context c, final TextView v, final boolean defaultOrange){
		// Uses the same enabled, default and touch scheme as for buttons, applied through the
		// TextView overload, which affects only compound drawables.
		if(!v.isEnabled()) coloreTextView(c, v, R.attr.disabled_color);
		else {
			if(defaultOrange)coloreTextView(c, v, R.attr.app_color);
			else coloreTextView(c, v, R.attr.default_color);
		}
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						coloreTextView(c, (TextView) v, R.attr.pressed_color);
						break;
					case MotionEvent.ACTION_UP:
						if(defaultOrange)coloreTextView(c, (TextView) v, R.attr.app_color);
						else coloreTextView(c, (TextView) v, R.attr.default_color);
					default:
						break;
				}
				return false;
			}
		});
	}

	public static void coloreTextView(Context c, TextView v, int resColorId) {
		// Resolves the theme attribute the same way getAttrColor does, then tints the four
		// compound drawables (left, top, right, bottom). Null slots are skipped, and the text
		// color itself is left unchanged.
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = c.getTheme();
		theme.resolveAttribute(resColorId, typedValue, true);
		for (Drawable drawable : v.getCompoundDrawables()) {
			if (drawable != null) {
				drawable.setColorFilter(typedValue.data, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}

	private static void coloreCheckBox(final Context c, final CheckBox v){
		// Checkboxes are colored by checked state rather than by touch: checked_color or
		// unchecked_color, or disabled_color when the box is disabled at this moment.
		if(!v.isEnabled()) coloreCheckBox(c, v, R.attr.disabled_color);
		else {
			if(v.isChecked()) coloreCheckBox(c, v, R.attr.checked_color);
			else coloreCheckBox(c, v, R.attr.unchecked_color);
		}
		// Replaces any existing OnCheckedChangeListener on the checkbox. Later changes always pick
		// checked_color or unchecked_color, whether or not the box is enabled.
		v.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) coloreCheckBox(c, v, R.attr.checked_color);
				else coloreCheckBox(c, v, R.attr.unchecked_color);
			}
		});
	}

	public static void coloreCheckBox(Context c, CheckBox v, int colorId){
		// Applies the same background SRC_ATOP tint as the button overload.
		v.getBackground().setColorFilter(getAttrColor(c,colorId), PorterDuff.Mode.SRC_ATOP);
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        
        log("Img: "+ width +", "+ height + "; Window: "+reqWidth+", "+reqHeight+";");
        
        int inSampleSize = 1;

        // The sample size stays 1 unless the image is larger than the request in some dimension.
        // Example: a 4000x3000 image with a 1000x700 request. Size 2 gives 2000x1500 and size 4
        // gives 1000x750, both at or above the request; size 8 would give 500x375, below it, so
        // the result is 4.
        if (height > reqHeight || width > reqWidth) {
            // Double the sample size while both dimensions, sampled at the doubled size, stay at
            // or above the requested size
            while(height/(inSampleSize*2)>=reqHeight && width/(inSampleSize*2)>=reqWidth) inSampleSize *= 2;
        }
        
        log("Ratio to load:"+inSampleSize);

        return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmapFromResource( String pathName,
            final int reqWidth, final int reqHeight) {

	   // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // The first decode reads only the dimensions into options, without allocating pixels. The
	    // second decode, after inJustDecodeBounds is cleared, loads pixels at the computed sample
	    // size.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(pathName, options);
	    
	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
	
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    Bitmap srcIm = BitmapFactory.decodeFile(pathName, options);
	    
	    // The sample size only brings the image near the requested size while staying at or above
	    // it, so cropImage trims the rest. In the 4000x3000 example, the 1000x750 decode is
	    // cropped to 1000x700.
	    return cropImage(srcIm, reqWidth, reqHeight);
    }
	
	public static Bitmap cropImage(Bitmap srcBmp, int reqWidth, int reqHeight) {
	    // Each crop dimension is the requested size, capped at the bitmap's own size.
	    int cropWidth = srcBmp.getWidth() >= reqWidth ? reqWidth : srcBmp.getWidth();

        int cropHeight = srcBmp.getHeight() >= reqHeight ? reqHeight : srcBmp.getHeight();

	    log("Imagen antes de recortar: "+srcBmp.getWidth()+", "+srcBmp.getHeight()+".");
	    int inicioX = 0, inicioY = 0, imWidth = srcBmp.getWidth(), imHeight = srcBmp.getHeight();
	    // The offsets center the crop. For a 1000x750 bitmap and a 1000x700 request, inicioX stays
	    // 0 and inicioY is (750 - 700) / 2 = 25, so rows 25 to 724 are kept.
	    if(cropWidth < imWidth) inicioX = (imWidth - cropWidth)/2;
        else cropWidth = imWidth;
	    if(cropHeight < imHeight) inicioY = (imHeight - cropHeight)/2;
        else cropHeight = imHeight;
	    
	    Bitmap dstBmp;
	    // A new bitmap is made only when some dimension shrinks; otherwise the source instance
	    // itself is returned, so recycling the source also affects the result.
	    if(cropWidth < imWidth || cropHeight < imHeight) { 
	    	log("Recorto la imagen: "+inicioX+", "+inicioY+", "+cropWidth+", "+cropHeight+".");
	    	dstBmp = Bitmap.createBitmap(srcBmp, inicioX, inicioY, cropWidth, cropHeight); 
	    } else {
	    	dstBmp = srcBmp;
	    }
	    
	    return dstBmp;
	}
	
	public static void saveBitmapToInternalStorage(String nameFile, Bitmap bitmapImage){
	    FileOutputStream fos = null;
	    try {           
	        // nameFile is a full path, which FileOutputStream creates or truncates. The image is
	        // written as PNG, a lossless format for which the quality argument is ignored.
	        fos = new FileOutputStream(nameFile);
	       // Use the compress method on the BitMap object to write the image to the OutputStream
	        bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
	    } catch (Exception e) {
	        e.printStackTrace();
	        // Any failure is printed and rethrown unchecked, so callers get no return flag. The
	        // stream is still closed in finally, and an IOException on close is only printed.
	        throw new RuntimeException(e);
	    } finally {
	    	try {
	    		if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Return the width and the height of a usable area of the window.
	 * @param wm window manager of the display
	 * @return size of the default display
	 */
	@SuppressWarnings("deprecation")
	public static Point getWindowSize(WindowManager wm) {
		Point size = new Point();
		// From Honeycomb on this uses Display.getSize; earlier versions use the deprecated
		// getWidth and getHeight of the default display.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Display display = wm.getDefaultDisplay();
			display.getSize(size);
		} else {
			size.x = wm.getDefaultDisplay().getWidth();
			size.y = wm.getDefaultDisplay().getHeight();
		}
		return size;
	}
	
	// Return screen resolution as string
	public static String getScreenResolution(Context c) {
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		// The result reads width, " x ", height in pixels, for example "1080 x 1920".
		display.getMetrics(metrics);
		int width = metrics.widthPixels; // Screen width in pixels
		int height = metrics.heightPixels; // Screen height in pixels

		return width+" x "+height;
	}
	
	public static String getDeviceInfo(Context c) {
		// Get application information
		String gmsg = "";
		// The block starts with two blank lines and a dashed separator so it can be appended to
		// other text. It has no trailing newline after the resolution line.
		gmsg += "\n\n-------------------------------------\n";
		
		gmsg += "Version: " + c.getString(R.string.version)+"\n";
		gmsg += "Android: " + Build.VERSION.RELEASE+"\n";
		gmsg += "Model: "+ Build.MODEL+"\n";
		gmsg += "Manufacturer: "+ Build.MANUFACTURER+"\n";
		gmsg += "Device Language: "+ Locale.getDefault().getDisplayName()+"\n";
		gmsg += "Screen Resolution: " + Util.getScreenResolution(c);
		
		return gmsg;
	}
	
	public static String getVUInfo(Context c, VUSettings s, BioVoxService bvs) {
		// Get application information
		String gmsg = "";
		gmsg += "\n\n-------------------------------------\n";
		
		// Same layout as getDeviceInfo, but filled from the given settings and service, so both
		// must be non-null. The Security Level line joins baseSecurityLevel and securityLevel with
		// a slash.
		gmsg += "Voiceprint Quality: "+bvs.signatureQuality()+"\n";
		gmsg += "Security Level: " + s.baseSecurityLevel()+"/"+s.securityLevel()+"\n";
		gmsg += "Record mode: " + s.modoGrabacion()+"\n";
		gmsg += "Record Volume: " + s.maxSilenceVolume();
		
		return gmsg;
	}
	@SuppressLint("NewApi")
	public static boolean canDrawOverlayViews(Context con){
		// Below Lollipop, true is returned without checking. Settings.canDrawOverlays exists only
		// from API 23, so on the levels in between the call throws NoSuchMethodError and the
		// reflective check runs instead. @SuppressLint only silences the lint warning about that
		// call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return true;
		try {
			return Settings.canDrawOverlays(con);
		}
		catch(NoSuchMethodError e){
			return canDrawOverlaysUsingReflection(con);
		}
	}

	public static boolean canDrawOverlaysUsingReflection(Context context) {

		try {

			// Calls AppOpsManager.checkOp(op, uid, packageName) by reflection with op code 24, the
			// uid from Binder.getCallingUid and this app's package name. Only MODE_ALLOWED counts
			// as permission. Any exception, including a missing method or failed cast, falls
			// through to false.
			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			Class clazz = AppOpsManager.class;
			Method dispatchMethod = clazz.getMethod("checkOp", new Class[]{int.class, int.class, String.class});
			int mode = (Integer) dispatchMethod.invoke(manager, new Object[]{24, Binder.getCallingUid(), context.getApplicationContext().getPackageName()});
			return AppOpsManager.MODE_ALLOWED == mode;

		} catch (Exception ignored) {

		}
		return false;
	}
}
