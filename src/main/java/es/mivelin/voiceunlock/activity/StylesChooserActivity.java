/*
 * Shows one swipeable page per theme, each an image from theme_images_array titled from
 * theme_names_array, and lets the user pick a theme by tapping its page. A tap saves the theme in
 * settings at once. It then either restarts the app through LoadingActivity or, when the theme
 * takes a custom background and none is stored yet, opens an image picker. A picked image is
 * resolved to a file path, decoded at the window's size, saved to internal storage and stored in
 * settings, and then every page is rebuilt. The select-background button is shown only while the
 * visible theme's background is customizable.
 */
package es.mivelin.voiceunlock.activity;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import es.mivelin.voiceunlock.R;
import es.mivelin.voiceunlock.util.Util;

import java.io.File;

/**
 *	Actividad que permite seleccionar un estilo para la interfaz BioVox.
 *
 */
public class StylesChooserActivity extends BaseActivity 
{	
	/** Representa un código interno de la llamada al intent de selección de imágen.*/
	protected static final int PICK_IMAGE_REQUEST = 650980168;
	/** Representa el pager que muestra las imágenes correspondientes a cada estilo.*/
	protected StylesPagerAdapter stylesAdapter;
	/** Posición temporal en el Pager hasta que el usuario acepte realmente el estilo*/
	protected int tempPos = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_styles_chooser);

		stylesAdapter = new StylesPagerAdapter();
		ViewPager viewPager = (ViewPager) findViewById(R.id.div_styles_pager);
		viewPager.setAdapter(stylesAdapter);
		// The page-change listener is attached after the starting page is set, so the button
		// visibility for that first page is set by hand further down.
		viewPager.setCurrentItem(settings.currentThemeIndex(), true);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{	
			@Override
			public void onPageSelected(int pos) 
			{
				if (settings.themeBackgroundIsCustomizable(pos))
					findViewById(R.id.btn_select_background).setVisibility(View.VISIBLE);
				else 
					findViewById(R.id.btn_select_background).setVisibility(View.GONE);
				
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		// Does the same visibility check as onPageSelected, but for the theme that is shown when
		// the activity opens.
		if (settings.themeBackgroundIsCustomizable(settings.currentThemeIndex()))
			findViewById(R.id.btn_select_background).setVisibility(View.VISIBLE);
		else 
			findViewById(R.id.btn_select_background).setVisibility(View.GONE);
	}
	
	/**
	 * Método que cierra la Actividad activa y recupera la anterior
	 * @param v Ambito de la interfaz GUI.
	 */
	public void close(View v)
	{
		finish();
	}

	/**
	 * Lanza un menú de selección de imágen de fondo para la pantalla de bloqueo
	 * @param v Contexto gráfico
	 */
	public void launchBgImgSelector(View v)
	{
		Util.log("SelectImage");
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_IMAGE_REQUEST);
	}
	
	/**
	 * Este método devuelve el path asociado a una URI
	 * @param contentUri content URI.
	 * @return real File Path
	 */
	private String getRealPathFromURI(Uri contentUri)
	{
        // Asks the MediaStore for its DATA column, which holds the image's file path; calling
        // loadInBackground directly runs the query on the current thread.
        String[] proj = { MediaStore.Images.Media.DATA };
        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        String result;
        try
        {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Only the first row is read, since the URI names a single image.
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }
        finally
        {
            // The cursor is closed in finally, so it is released even when reading the column
            // throws.
            cursor.close();
        }
        return result;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A cancelled pick is ignored, and the theme the click handler already saved stays set.
		if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK)
		{
			try 
			{
				Util.log("REQUEST_OK");
				Util.log("Establezco imagen: "+ data.getDataString());
				// The path lookup and decode use the window's width and height as the target size.
				Bitmap bg = Util.decodeSampledBitmapFromResource(
						getRealPathFromURI(data.getData()), 
						Util.getWindowSize(getWindowManager()).x,
						Util.getWindowSize(getWindowManager()).y);
				// The file name is fixed, so each new pick overwrites the same file under
				// getFilesDir()/VoiceUnlock.
				String fileName = getFilesDir()+File.separator+"VoiceUnlock"+File.separator+"lockBg.png";
				Util.saveBitmapToInternalStorage(fileName,bg);
				settings.setBackgroundImage(fileName);
				// Because getItemPosition returns POSITION_NONE, this makes the ViewPager destroy
				// and rebuild every page, so the pages show the new background.
				stylesAdapter.notifyDataSetChanged();
			}
			catch (Exception e) 
			{
				// Any failure in path lookup, decoding or saving, including a null result Intent,
				// ends here; if it fails before setBackgroundImage, the stored background is not
				// changed.
				Util.log("Excepción al intentar abrir la imagen: "+e.toString());
				Toast.makeText(this, "Can't open selected picture, please, try again.", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Desarrolla un Pager para mostrar los diferentes temas a escoger
	 *
	 */
	private class StylesPagerAdapter extends PagerAdapter 
	{
		@Override
		public CharSequence getPageTitle(int position)
	    {
			// Titles and the page count both come from theme_names_array, so theme_images_array
			// needs an entry for every position.
			return (getResources().getStringArray(R.array.theme_names_array)[position]);
	    }
		@Override
		public int getItemPosition(Object object)
		{
		   return POSITION_NONE;
		}
		@Override 
		public int getCount() 
		{
			return getResources().getStringArray(R.array.theme_names_array).length;
		}

		@Override 
		public boolean isViewFromObject(View view, Object object) 
		{
			// Each page's key object is the RelativeLayout that instantiateItem returns.
			return view == object;
		}

		@Override 
		public Object instantiateItem(ViewGroup container, final int position) 
		{
			ImageView im = new ImageView(context);
			im.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			TypedArray images = getResources().obtainTypedArray(R.array.theme_images_array);
			// getResourceId gives -1 when theme_images_array has no entry at this position.
			im.setImageResource(images.getResourceId(position, -1));
			images.recycle();
			im.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					StylesChooserActivity.this.tempPos = position;
					// The theme is saved on tap, before any background image is chosen.
					settings.setCurrentTheme(position);
					// The check reads the index that was just saved, so a customizable theme with
					// a null or empty background path opens the picker, and any other case
					// restarts the app.
					if (settings.themeBackgroundIsCustomizable(settings.currentThemeIndex()) &&
							(settings.backgroundImage() == null || settings.backgroundImage().length() == 0))
					{
						// Si es necesario, pedimos imagen de fondo
						launchBgImgSelector(v);
					}
					else
					{
						Intent intent = new Intent(getApplicationContext(), LoadingActivity.class);
						// These flags clear the current task so that LoadingActivity starts a
						// fresh stack with the new theme.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent); 
						finish();
					}
				}
			});
			
			RelativeLayout layout = new RelativeLayout(StylesChooserActivity.this);
			// The background layer is added only for customizable themes with a stored path, and
			// before the theme image, so the image draws on top of it.
			if (settings.themeBackgroundIsCustomizable(position) &&
					settings.backgroundImage() != null)
			{
				ViewGroup.LayoutParams bgParams = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				
				ImageView bg = new ImageView(context);
				bg.setLayoutParams(bgParams);
				bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
				settings.setThemeBackgroundToView(bg);
				layout.addView(bg, bgParams);
			}
			layout.addView(im);
			container.addView(layout);
			return layout;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) 
		{
			// Removes the same layout that instantiateItem added to the container.
			container.removeView((RelativeLayout)object);
		}
	}
}
