/*
 * Runs a full-screen, portrait photo-frame app as an Activity whose Panel surface is redrawn by a
 * background GameLoop thread that sleeps 5 ms between frames. Each frame main() locks the surface
 * canvas, stores it in engineCanvas and steps through AppState: a timed logo intro (-1), one call
 * to the game object's initGame (0), then processGame on every later frame (1). The game object
 * calls back into the engine's public helpers for sprites, text, colours, clipping, sound, sharing
 * and photo picking; the drawing helpers all draw on engineCanvas and share the Sprites array, the
 * two Paints and the virtual-screen offsets. Key and touch events become flags and callbacks for
 * the game, and Google Play services ads load in the background, with game processing frozen while
 * a full-screen ad is shown.
 */
package fenvarel.romanticphotoframesbackgroundsfree;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.concurrent.TimeUnit;

public class engine extends Activity {	
	
	/**
	 * Anchor codes read by drawSprite and the text helpers: they say which point of the sprite or
	 * text the given x,y marks, with POS_UP_LEFT meaning the top-left corner is placed at x,y.
	 */
	public final static int POS_UP_LEFT = 0;
	public final static int POS_UP_RIGHT = 1;
	public final static int POS_DOWN_LEFT = 2;
	public final static int POS_DOWN_RIGHT = 3;
	public final static int POS_CENTER = 4;
	public final static int POS_UP_CENTER = 5;
	public final static int POS_DOWN_CENTER = 6;	
	/**
	 * Number of bitmap slots in Sprites, so valid sprite indexes run 0 to 199; the intro logo uses
	 * slot 1 and the picked photo uses slot 199.
	 */
	public final static int MaxSprites = 200;
	
	/**
	 * Sizes of the Sound, Music and Strips arrays and the number of SoundPool streams that may
	 * play at once; indexes past these limits throw and the loaders report false.
	 */
	private static final int MaxSounds = 20;
	private static final int MaxMusics = 5;
	private static final int MaxStrips = 10;
	private static final int MaxChannels = 2;
	
	public final static int  ESTADO_SELECCION_FOTO_NADA 			 = 0; // No ha habido seleccion
	public final static int  ESTADO_SELECCION_FOTO_ESPERANDO = 1; // Esperando el resultado
	public final static int  ESTADO_SELECCION_FOTO_EXITO 		 = 2; // Se ha obtenido la imagen en filePathSeleccionFoto
	public final static int  ESTADO_SELECCION_FOTO_FALLO 		 = 3; // Operacion cancelada por el usuario
	/**
	 * Written by selectImage (waiting) and onActivityResult (success or failure); the game object
	 * is expected to poll it to learn when a picked photo is ready in Sprites[199].
	 */
	public int   estadoSeleccionFoto = ESTADO_SELECCION_FOTO_NADA;
	public String filePathSeleccionFoto = "";
	
	private static final int REQUEST_SELECT_PHOTO = 1;
	
	/**
	 * Multiplier from design coordinates to device pixels used by trValue, trValueX and trValueY;
	 * onCreate fixes it at 1.0, so design units equal pixels.
	 */
	public float ScaleGraphicsDevice = 1.0f;
	
	/**
	 * Held-key flags: onKeyDown sets them, the Panel's onKeyUp clears them, and the game reads
	 * them each frame.
	 */
	public boolean PadCENTER;
	public boolean PadRIGHT;
	public boolean PadLEFT;	
	public boolean PadUP;
	public boolean PadDOWN;	
	public boolean KeyMENU;
	
	/**
	 * Frame state read by Panel.main: -1 plays the logo intro, 0 runs initialisation once, 1 runs
	 * the game.
	 */
	private int AppState = -1;

	private int ContadorLogoBenu = 0;

	public int AnchoDevice;	
	public int AltoDevice;

	/**
	 * Screen size in design units (device pixels divided by ScaleGraphicsDevice); the Defined pair
	 * holds the area chosen by defineVirtualScreen.
	 */
	public int AnchoVirtualScreen;
	public int AltoVirtualScreen;
	public int AnchoVirtualScreenDefined;
	public int AltoVirtualScreenDefined;
	/**
	 * Pixel offsets added by trValueX and trValueY so a smaller defined virtual screen is centred;
	 * calculateScreenValues resets them to 0.
	 */
	public int DesplazamientoTrValueX;
	public int DesplazamientoTrValueY;	
	
	public boolean AplicacionVisible = true; // La aplicacion esta visible
	
	/**
	 * Target of every drawing helper; main() points both fields at the locked surface canvas each
	 * frame, and setSpriteCanvas can redirect engineCanvas into a sprite bitmap until the next
	 * frame.
	 */
	public Canvas engineCanvas;
	public Canvas engineDefaultCanvas;
	/**
	 * While true, the game step is skipped each frame; set when an interstitial is shown and
	 * cleared when it is closed.
	 */
	public boolean gameFrozen = false;
	
	//-- Objetos privados del motor grafico
	private long LastTimeLogo = 0L;
	public   Paint MiColor;
	public   Paint FiltroSprite;
	/**
	 * Target density passed to every resource and photo decode, so bitmaps are scaled to this
	 * density rather than the device's; onCreate sets it to DENSITY_HIGH.
	 */
	private  int EngineInDensity = 160;
	public   Bitmap[] Sprites = new Bitmap[MaxSprites];
	private Bitmap[] Strips = new Bitmap[MaxStrips];
	/**
	 * Next free index in Strips; it only grows, so at most MaxStrips strip images can be loaded.
	 */
	private int contadorStrips = 0;
	private SurfaceHolder holder;
	private int anchorGlobal = POS_UP_LEFT;
	/**
	 * Copy of the current text colour split into channels, kept so the shadowed and outlined text
	 * helpers can restore it after drawing in another colour.
	 */
	private int alphaGlobal;
	private int rGlobal;
	private int gGlobal;
	private int bGlobal;
	private int[] Sound = new int[MaxSounds];
	private int[] Music = new int[MaxMusics];	
	private MediaPlayer mPlayer;
	public boolean musicplaying;
	private int musicVolumenInterno;
	private int GlobalVolume = 100;
	
	//-- Objetos privados del juego
	private game miJuego = new game(this);
	
	//-- TextEdit
	public  EditText miEditText;
	public  Button   miBoton;
	InputMethodManager keyboard;
	LinearLayout miLinearH; // Teclado
	LinearLayout miLinear; // Area Publicidad - Area Superior
	LinearLayout miLinearEspacio;
	Panel miPanel;
	// editandoTexto <- true si hay teclado activo
	volatile boolean editandoTexto=false;
	
	//-- Admob
	volatile boolean haTerminado = false;
	/**
	 * Set by the interstitial listener when an ad finishes loading and cleared by mostrarAnuncio,
	 * so each loaded ad is offered once.
	 */
	volatile boolean anuncioCargado= false;
	private InterstitialAd mInterstitialAd;
	private AdRequest.Builder adRequestBuilder;
	
	boolean usaAdView=false;
	private AdView adView;
	AdRequest adRequest;

	// Metodo para saber si Admob esta disponible en un dispositivo y preparado para su uso
	private boolean servicioAdmobDisponible()
	{
		// Only a SUCCESS result counts as available; any other status, such as services missing or
		// needing an update, turns ads off.
		switch ( GoogleApiAvailability.getInstance() . isGooglePlayServicesAvailable( this ) )
		{
		  case ConnectionResult.SUCCESS: return true;
		}
		return false;
	}
	
	// Muestra el anuncio intersticial si se ha cargado
	public void mostrarAnuncio()
	{
	    // The flag is cleared before the checks, so an ad loaded while the app is hidden or
	    // closing is dropped rather than shown later.
	    if( anuncioCargado )
	    {   
	      anuncioCargado=false;
	      if( mInterstitialAd.isLoaded() && AplicacionVisible && !haTerminado )
	      {
	    	  // Freezing first stops processGame from running behind the ad; the listener's
	    	  // onAdClosed unfreezes it.
	    	  gameFrozen=true;
	    	  mInterstitialAd.show();
	      } 	      
	    }
	}
	
	//-- Fin objetos publicidad
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The layout and the design coordinates used across the drawing code are set up for
		// portrait only.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
		         WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The Panel constructor also creates MiColor and FiltroSprite and stores the surface
		// holder, so it must run before any drawing helper or key handler is used.
		miPanel=new Panel(this);

		miEditText= new EditText(this);

		// Initial screen size; surfaceChanged later replaces these values with the real surface
		// size.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		AnchoDevice=dm.widthPixels;
		AltoDevice=dm.heightPixels;	

		// Teclado + miBoton para cambiar tipo de letra
		miBoton=new Button(this);
		miBoton.setText(" Text ");
		miBoton.setTextSize(26);

		// Horizontal row holding the font button and the one-line text field; it starts hidden and
		// is shown by muestraTeclado.
		miLinearH = new LinearLayout(this);
		miLinearH.setOrientation(LinearLayout.HORIZONTAL);
		miEditText.setLayoutParams  (new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT ));
		miLinearH.addView(miBoton); 
		miLinearH.addView(miEditText);
		
		// Espacio para la publicidad
		miLinear = new LinearLayout(this);
		miLinear.setOrientation(LinearLayout.VERTICAL);
		// Banner, spacer and ad listener are only built when Play services are present; usaAdView
		// records this so lifecycle methods skip adView otherwise.
		if( servicioAdmobDisponible() )
		{
	    usaAdView=true;
	    adView = new AdView(this);
	    adView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
	    adView.setAdSize(AdSize.SMART_BANNER);
	    miLinear.addView(adView);
	    // Iniciar carga del anuncio
		    adRequest = new AdRequest.Builder().build();
      
	    adView.setAdListener( new AdListener()
	    {
	      // Retry delay in milliseconds shared by all failures of this listener: each failure
	      // waits pausa and then adds 1000, so the first retry comes after 1 s, the second after 2
	      // s, and so on.
	      int pausa=1000;
	      @Override
	      public void onAdFailedToLoad( int errorCode ) // No cargado: reintentar tras una pausa creciente
	      {
	        // A new thread per failure does the waiting so the UI thread is not blocked; the new
	        // load request itself is posted back to the UI thread.
	        new Thread() 
	        {
	          @Override
	          public void run() 
	          {
	            try
	            { 
	              Log.w("falloSettings","Fallo al cargar anuncio="+errorCode+"   pausa="+pausa);
	              sleep(pausa);
	              pausa+=1000;
	              runOnUiThread(new Runnable() 
	              {
	                public void run() 
	                {
	                  // Load the banner
	                  adRequest = new AdRequest.Builder().build();
	                  adView.loadAd(adRequest);
	                }
	              });
	            }
	            catch (Exception e) { Log.e("tag", e.getMessage()); }
	          }
	        }.start();
	      }

	      @Override public void onAdClosed() {  }
	      @Override public void onAdLeftApplication() {  }
	      @Override public void onAdLoaded() { }
	      @Override public void onAdOpened() { }

	    });
		  // First banner request; failures from here on are retried by the listener above.
		  adView.loadAd(adRequest);
		  miLinearEspacio = new LinearLayout(this);
		  // Fixed 200 by 20 pixel spacer placed under the banner.
		  miLinear.addView( miLinearEspacio, 200, 20 );
		} // fin usoAdView
	  // Vertical order: banner and spacer (when ads are used), the keyboard row, then the game
	  // surface sized to the full display.
	  miLinear.addView(miLinearH);
		miLinear.addView(miPanel,AnchoDevice, AltoDevice);
		setContentView( miLinear );
		
		miBoton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
			  //-- Cambio de las fuentes-- 1 - 2 - 3 - 1 - 2 ...
			  miJuego.nfuente++;
			  // Cycles the font through 1, 2, 3 and back to 1; the choice is applied both to the
			  // drawing Paint and to the button so the button previews the font.
			  if( miJuego.nfuente>3 ) miJuego.nfuente=1;
			  if( miJuego.nfuente==1 )
			  {		  	
			    MiColor.setTypeface(miJuego.fuente1);
			    miBoton.setTypeface(miJuego.fuente1);
			  }
			  if( miJuego.nfuente==2 )
			  {		  	
			    MiColor.setTypeface(miJuego.fuente2);
			    miBoton.setTypeface(miJuego.fuente2);
			  }
			  if( miJuego.nfuente==3 )
			  {		  	
			    MiColor.setTypeface(miJuego.fuente3);
			    miBoton.setTypeface(miJuego.fuente3);
			  }
			}
		});

		keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// One line of input, capped at 200 characters by the length filter below.
		miEditText.setMaxLines(1);
		
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(200);
		miEditText.setFilters(filterArray);

		miEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
		  @Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		  {
		    // Only a hardware-style Enter key event closes the keyboard and is consumed; editor
		    // actions that arrive with a null event return false and are left to the default
		    // handling.
		    if ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
		    {
		      ocultaTeclado();
		      return true;
					}
					return false;
				}
			});
		
		// Keyboard row stays hidden until muestraTeclado shows it.
		miLinearH.setVisibility(View.GONE);
		
		ScaleGraphicsDevice=1.0f;

		// Decodes are scaled to high density regardless of the device; see EngineInDensity.
		EngineInDensity = DisplayMetrics.DENSITY_HIGH;
		
		calculateScreenValues();
		
		// At most MaxChannels sound effects play at once; the last argument is the sample quality
		// value.
		sPool = new SoundPool(MaxChannels, AudioManager.STREAM_MUSIC,100);

		//-- AdMob intersticial
		if( servicioAdmobDisponible() )
		{
		  // Interstitial setup is skipped without Play services, leaving mInterstitialAd null and
		  // anuncioCargado false, so mostrarAnuncio does nothing.
		  mInterstitialAd = new InterstitialAd(this);
			  mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
      // One builder is kept and build() is called for each load request.
      adRequestBuilder = new AdRequest.Builder(); // Se construye una peticion nueva en cada carga

			mInterstitialAd.setAdListener(new AdListener()
			{
        @Override
        public void onAdLoaded() { anuncioCargado=true; }

				@Override
        public void onAdClosed() { gameFrozen=false; }
			});
			
		  // thread de carga periodica de anuncios
		  new Thread() 
	    {
	      @Override
	      public void run() 
	      {
	        // Intentar cargar el primer anuncio en 12 segundos
	        try
	        { 
	          // First load is tried 12 s after start, then every 200 s until haTerminado is set;
	          // loads are only requested while the app is visible.
	          sleep(12000 );
	          while( !haTerminado ) 
	          {
	            // Loading must start on the UI thread, so the request is posted there instead of
	            // being made from this thread.
	            if( AplicacionVisible ) {
	                runOnUiThread(new Runnable() 
	                {
	                  public void run() 
	                  {
	                    mInterstitialAd.loadAd(adRequestBuilder.build());
	                  }
	                });
	            }
	            sleep(200000 ); // Reintentar cada 200 segundos
	          }
	        }
	        catch (Exception e) { Log.e("tag", e.getMessage()); }
	      }
	    }.start();
		}
	    
	    /**
	     * REQUEST READ_EXTERNAL PERMISSIONS
	     */
		
		final int REQUEST_READ_EXTERNAL_STORAGE = 1;
		// Asks for storage read access at start-up, needed to decode photos picked from the
		// gallery by file path; the answer arrives in onRequestPermissionsResult with code 1.
		ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
	}
	@Override
	public void onDestroy()
	{
	  // Banner is released before the Activity is torn down; haTerminado then stops the
	  // interstitial loader at its next wake-up and blocks any pending ad from showing.
	  if( usaAdView ) adView.destroy();
	  super.onDestroy();
	  haTerminado=true;
	}
	
	/**
	 * Shows the text row, focuses the field and opens the soft keyboard; editandoTexto lets the
	 * Back key and Enter close it again.
	 */
	public void muestraTeclado()
	{
	  miLinearH.setVisibility(View.VISIBLE);
	  miEditText.requestFocus();
	  keyboard.showSoftInput(miEditText, 0);
		editandoTexto = true;
	}
	public void ocultaTeclado()
	{
		// Guard makes repeated calls harmless, so Back and Enter can both call this without hiding
		// twice.
		if( !editandoTexto ) return; // Ignorar si no se esta editando
		editandoTexto = false;
	  miLinearH.setVisibility(View.GONE);
	  keyboard.hideSoftInputFromWindow(miEditText.getWindowToken(), 0);
	}	
	
	private void calculateScreenValues(){

		// Design size is the pixel size divided by the scale; with the scale at 1.0 a 480 by 800
		// surface gives a 480 by 800 virtual screen, and any earlier defineVirtualScreen centring
		// is undone.
		AnchoVirtualScreen = (int)(AnchoDevice/ScaleGraphicsDevice);
		AltoVirtualScreen = (int)(AltoDevice/ScaleGraphicsDevice);
		AnchoVirtualScreenDefined = AnchoVirtualScreen;
		AltoVirtualScreenDefined = AltoVirtualScreen;
		DesplazamientoTrValueX = 0;
		DesplazamientoTrValueY = 0;	

	}	
	
	@Override
	protected void onPause()
	{
	  if( usaAdView ) adView.pause();
	  super.onPause();
	  // Marks the app hidden, which stops new interstitial loads and shows, and releases any
	  // playing music; nothing here restarts music on resume.
	  AplicacionVisible = false;
	  stopMusic();
	}
	@Override
	protected void onResume()
	{
	  if( usaAdView ) adView.resume();
	  super.onResume();
	  AplicacionVisible = true;
	}
	
	@Override 
	public boolean onKeyDown( int keyCode,KeyEvent msg ) 
	{
		// Locks on the surface holder, the same object surfaceChanged and onKeyUp lock, so key
		// flags do not change mid-resize.
		synchronized ( holder ) 
		{
		  switch ( keyCode ) 
		  {
				case KeyEvent.KEYCODE_BACK:
				  // Back first closes the keyboard; failing that, on the credits screen it only
				  // sets ordenCreditos for the game to handle; otherwise it asks whether to quit.
				  if( editandoTexto ) ocultaTeclado();
				  else
				  if( miJuego.estadoJuego==game.EstadoJuegoCreditos ) // Pantalla de creditos
				    miJuego.ordenCreditos=true; 
				  else 
				  	dialogoSalirse(); 
					return true; 			  		
		    // D-pad and Menu keys only set held flags; they stay true until the matching key-up
		    // arrives.
		    case KeyEvent.KEYCODE_DPAD_UP: PadUP = true; return true; 
		    case KeyEvent.KEYCODE_DPAD_DOWN: PadDOWN = true; return true; 
		    case KeyEvent.KEYCODE_DPAD_LEFT: PadLEFT = true; return true; 
		    case KeyEvent.KEYCODE_DPAD_RIGHT: PadRIGHT = true; return true; 
		    case KeyEvent.KEYCODE_DPAD_CENTER: PadCENTER = true; return true; 
		    case KeyEvent.KEYCODE_MENU: KeyMENU = true; return true; 
		  }
		}
		return false;
	}
	
	/**
	 * Game surface: it owns the frame thread, forwards touch, trackball and pinch gestures to the
	 * game object, and reacts to surface creation, resizing and destruction.
	 */
	class Panel extends SurfaceView 
	implements SurfaceHolder.Callback, ScaleGestureDetector.OnScaleGestureListener  { 
	  
		private GameLoop thread; 

	  ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(), this);
	  
	  /**
	   * Finger span at the previous scale event; volatile because it is shared between the gesture
	   * callbacks and any other thread reading it.
	   */
	  private volatile float distanciaScale=0;
		/// <summary> Event fired when ScaleGestureDetector recognizes the scale or scale movement is underway </summary>
		public boolean onScale(ScaleGestureDetector detector) 
		{
		  float distanciaPellizco = detector.getCurrentSpan();
		  // Sends only the change since the last event, scaled by 0.002: a span growing from 300
		  // to 350 pixels gives 50 * 0.002 = 0.1 to miJuego.onScale; shrinking gives a negative
		  // value.
		  float incrementoEscala = (distanciaPellizco-distanciaScale)*0.002f;
		  miJuego.onScale(incrementoEscala);
		  distanciaScale=distanciaPellizco;
		  return true; 
		}
		/// <summary> Event fired when ScaleGestureDetector recognizes the scale movement has begun </summary>
		public boolean onScaleBegin(ScaleGestureDetector detector) 
		{      
			// Seeds the previous span so the first onScale reports only movement after the gesture
			// began, not the whole finger distance.
			distanciaScale=detector.getCurrentSpan();
			miJuego.gestureEscalando=true;
		  return true; 
		}
		/// <summary> Event fired when ScaleGestureDetector recognizes the scale movement has ended </summary>
		public void onScaleEnd(ScaleGestureDetector detector) 
		{ 
			miJuego.gestureEscalando=false;
		}
	  
		public Panel(Context context) 
		{ 
			super(context); 
			getHolder().addCallback(this); 
			// Stored in the Activity field used by main() to lock and post canvases and by the key
			// handlers as a lock object.
			holder = getHolder();
			setFocusable(true);
			setFocusableInTouchMode(true);
			// Text Paint: anti-aliased, size 10 and opaque white until the game changes it through
			// setText and setColor.
			MiColor = new Paint();
	    MiColor.setAntiAlias(true);
	    MiColor.setTextSize(10);
	    MiColor.setARGB(255, 255, 255, 255);
	    // Paint used for every sprite draw; colour filters and alpha set through the engine change
	    // all later sprite draws.
	    FiltroSprite = new Paint();
	    FiltroSprite.setAntiAlias(true);
	    FiltroSprite.setARGB(255, 255, 255, 255);
		} 
		@Override
	  public boolean onTouchEvent(MotionEvent event) 
		{ 			
		  // Every touch event goes to the pinch detector first and then to the game, whose return
		  // value decides whether the event is consumed.
		  mScaleDetector.onTouchEvent(event);
		  return miJuego.onTouch(event);
	  } 	  
    @Override
    public boolean onTrackballEvent(MotionEvent event) 
		{ 	
    	return miJuego.onTrackball(event);
    }
	  private void logoUranus()
	  {
	    // First frame of the intro loads the icon into sprite slot 1 and starts the frame clock.
	    if( ContadorLogoBenu==0 ) 
	    {
	      loadSprite( 1,R.drawable.icon );
	      LastTimeLogo = currentTime();
	    } 
	    ContadorLogoBenu++;
	    // Busy-waits until 25 ms after the previous frame's time stamp, then advances the stamp by
	    // exactly 25, so the intro runs at 40 frames per second and its 100 frames take about 2.5
	    // s.
	    while ( currentTime()<LastTimeLogo+25 ) { } 
	    LastTimeLogo=LastTimeLogo+25;
	    setColor( 255,0,0,0 );
	    fillArea ( 0,0,AnchoDevice,AltoDevice );	    
	    drawSpriteTr(1,240,320,POS_CENTER);
	    if( ContadorLogoBenu < 60 ) 
	    {
	      // Over the first 59 frames a black overlay fades out over the logo area: alpha is 255 -
	      // 4 * count, so frame 1 uses 251 and frame 59 uses 19.
	      setColor(255-ContadorLogoBenu*4,0,0,0);
	      fillAreaTr(16, 165, AnchoVirtualScreen-16, 475);
	    }
	    // From frame 61 the loading text is drawn under the logo in light grey with a translucent
	    // grey shadow offset by 5 units.
	    if( ContadorLogoBenu > 60 ) 
	    {
	      setText(trValue(40));
	      setColor(0xFFE0E0E0);
	      drawShadowedTextTr("Loading...",240, 570,POS_UP_CENTER, 5,0x80888888);
	      setText(trValue(25));
		    drawShadowedTextTr("http://frames-studio.example/",240, 610,POS_UP_CENTER, 5,0x80888888); 
	    }
	    // After frame 100 the logo bitmap is recycled and AppState moves on so the next frame runs
	    // initialisation.
	    if( ContadorLogoBenu == 100 ) 
	    {
	      removeSprite(1);
	      AppState = 0;
	    }
	  }
	  private void inicializar()
	  { 
	    // AppState is set to 1 before initGame so that initialisation runs once and every later
	    // frame goes to game().
	    AppState = 1;
	    miJuego.initGame();
	  }
	  private void game()
		{
		  // While an interstitial is on screen the frame is still locked and posted but nothing is
		  // drawn or updated.
		  if( gameFrozen ) return;
		  miJuego.processGame();
		}
		private void main()
		{
			Canvas c = null; 
		  try 
		  { 
		  	// lockCanvas returns null when the surface is not ready; the frame is then skipped
		  	// with nothing drawn.
		  	c = holder.lockCanvas(); 
		  	// Both canvas fields are reset every frame, which ends any redirection made with
		  	// setSpriteCanvas during the previous frame.
		  	engineCanvas = engineDefaultCanvas = c;
		  	if ( c != null ) 
		    {
		      switch ( AppState )
		      {
		        case -1: logoUranus(); break; // Intro con logo
		        case 0: inicializar(); break; // Carga de recursos/sonidos, definiciones y eso  			          
		        case 1: game(); break; // Bucle del juego
		      }
		    }
		  }
		  finally 
		  { 
		    // Posting in finally returns the canvas even when the frame's code throws; without it
		    // the surface would stay locked and later frames would get no canvas.
		    if ( c != null ) { holder.unlockCanvasAndPost( c ); } 
		  }					
		}		
		@Override 
		public boolean onKeyUp( int keyCode,KeyEvent msg ) 
		{ 			
		  // Clears the flags set by the Activity's onKeyDown, under the same holder lock.
		  synchronized ( holder ) 
		  { 
			  switch ( keyCode ) 
			  {
			    case KeyEvent.KEYCODE_DPAD_UP: PadUP = false; return true; 
			    case KeyEvent.KEYCODE_DPAD_DOWN: PadDOWN = false; return true; 
			    case KeyEvent.KEYCODE_DPAD_LEFT: PadLEFT = false; return true; 
			    case KeyEvent.KEYCODE_DPAD_RIGHT: PadRIGHT = false; return true; 
			    case KeyEvent.KEYCODE_DPAD_CENTER: PadCENTER = false; return true; 
			    case KeyEvent.KEYCODE_MENU: KeyMENU = false; return true; 
			  }
		  } 
		  return false; 
	  }

	  public void surfaceCreated( SurfaceHolder holder ) 
		{ 
	  	// A new frame thread is started each time the surface appears; surfaceDestroyed stops it.
	  	thread = new GameLoop(); 
	  	thread.start(); 
		} 
		public void surfaceChanged( SurfaceHolder holder,int format,int width,int height ) 
		{ 
			// Stores the new surface size and recomputes the virtual screen, which also clears the
			// centring offsets set by defineVirtualScreen.
			synchronized ( holder ) 
	    {
	      // Importante para los cambios de ventana
	      AnchoDevice=width;
	      AltoDevice=height;	    
	      calculateScreenValues();
	    }				
		} 		
		public void surfaceDestroyed( SurfaceHolder holder ) 
		{
		  // The game is told to finish before the frame thread is interrupted.
		  miJuego.finishGame();
		  
		  try 
		  { 
		  	// Interrupting ends the loop at its next sleep; thread is cleared in finally so a new
		  	// one is created on the next surfaceCreated.
		  	thread.safeStop(); 
		  } 
		  finally 
		  { 
		  	thread = null; 
		  } 
		} 
	 
		private class GameLoop extends Thread 
		{ 		  
	    public void run() 
	    { 
	      while( true )
	      { 
	      	try 
	        { 
	          // An interrupt that arrives while main() runs keeps the thread's interrupted flag
	          // set, so this sleep throws at once and the loop still ends.
	          TimeUnit.MILLISECONDS.sleep(5);
	          main();
	        }
	      	catch( InterruptedException e ) 
	        {		  
	      		return; // Detenido por safeStop
	        }
	      } 
	    } 
	    public void safeStop() 
	    { 
	    	interrupt();
	    } 
		}
	}	
	
	//* MEMORIA ***********************************************************************************************
	public long currentTime()
	{
	  return System.currentTimeMillis();
	}	
	public long freeMemoryAvailable()
	{
	  // Requests a garbage collection first so the reported free heap includes memory just
	  // released; the value covers the currently allocated heap only.
	  Runtime.getRuntime().gc();
	  return Runtime.getRuntime().freeMemory();
	}
	//* MATEMATICAS *******************************************************************************************
	public int pathX( int movil_x,int movil_y,int destino_x,int destino_y,int velocidad )
	{
	  int distance_x,distance_y,vx;

		distance_x=Math.abs(movil_x-destino_x);
		distance_y=Math.abs(movil_y-destino_y);
		// Gives the x step toward the destination so the larger axis moves by about velocidad:
		// from (0,0) to (30,40) at speed 10, x gets 10*30/41 = 7 and pathY gives 10*40/41 = 9.
		vx=velocidad*(distance_x<1?1:distance_x)/(1+(distance_x>distance_y?distance_x:distance_y));
		if(movil_x<destino_x) return vx;
		return -vx;			
	}
	public int pathY( int movil_x,int movil_y,int destino_x,int destino_y,int velocidad )
	{
	  int distance_x,distance_y,vy;

		distance_x=Math.abs(movil_x-destino_x);
		distance_y=Math.abs(movil_y-destino_y);		
		// The 1 added to the larger distance keeps the divisor above zero when the mover is
		// already at the destination.
		distance_y=1+(distance_x>distance_y?distance_x:distance_y);
		vy=velocidad*Math.abs(movil_y-destino_y)/distance_y;
		if(movil_y<destino_y) return vy;
		return -vy;
	}
	public float pathX( float movil_x,float movil_y,float destino_x,float destino_y,float velocidad )
	{
	  float distance_x,distance_y,vx;

		distance_x=Math.abs(movil_x-destino_x);
		distance_y=Math.abs(movil_y-destino_y);
		// Float form of the same split of velocidad between axes; the 0.1 keeps the divisor
		// non-zero. From (0,0) to (3,4) at speed 5 it gives x 5*3/4.1 = 3.66 and y 4.88.
		vx=velocidad*distance_x/((distance_x>distance_y?distance_x:distance_y)+0.1f);
		if(movil_x<destino_x) return vx;
		return -vx;			
	}	
	public float pathY( float movil_x,float movil_y,float destino_x,float destino_y,float velocidad )
	{
	  float distance_x,distance_y,vy;

		distance_x=Math.abs(movil_x-destino_x);
		distance_y=Math.abs(movil_y-destino_y);		
		vy=velocidad*distance_y/((distance_x>distance_y?distance_x:distance_y)+0.1f);
		if(movil_y<destino_y) return vy;
		return -vy;			
	}
	//* CONTROLES *********************************************************************************************
	public void selectImage(){
		// Marks the pick as waiting and opens the gallery picker; the result arrives in
		// onActivityResult with REQUEST_SELECT_PHOTO, which turns this state into success or
		// failure.
		estadoSeleccionFoto=ESTADO_SELECCION_FOTO_ESPERANDO;
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult( photoPickerIntent , REQUEST_SELECT_PHOTO);
    final int REQUEST_READ_EXTERNAL_STORAGE = 1;
	    // The storage permission request is repeated here, so its answer arrives in
	    // onRequestPermissionsResult while the picker is open.
	    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE); // READ Request permissions.
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		
	    /**
	     * REQUEST READ_EXTERNAL PERMISSIONS
	     * (callback after Android 6.0 request permission)
	     */
	 
		switch (requestCode){
			case 1:
				// An empty result array, as when the request is interrupted, is treated like a
				// denial and shows the toast; a grant needs no further action.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							// reading external storage permission have been granted, continue the flow
				} else 
					Toast.makeText(engine.this, "Permission denied to read your External storage",Toast.LENGTH_SHORT).show();
				return;
			}
	}	
	public void enviarEmail( String subject, String text )
	{
	  // Sends plain text through a share chooser, so any app that accepts shared text may receive
	  // it, not only mail apps.
	  Intent sendEmail = new Intent(android.content.Intent.ACTION_SEND);
		sendEmail.setType("text/plain");
	  sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject );
	  sendEmail.putExtra(Intent.EXTRA_TEXT, text ); 
		startActivity(Intent.createChooser(sendEmail, "Send Quote"));
	}
	public void compartirImagen( String filePath, String subjectText ){
		Intent sharingIntent = new Intent(Intent. ACTION_SEND );
    sharingIntent.setType("image/jpeg");
    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
    // The image is passed as a file URI built from the path.
    sharingIntent.putExtra( android.content.Intent.EXTRA_STREAM, Uri.fromFile( new java.io.File( filePath ) ) );
	  startActivity(Intent.createChooser(sharingIntent, "Share Image"));	  
	}
	public void compartirImagenUri(Uri myUri, String subjectText ){
		Intent sharingIntent = new Intent(Intent. ACTION_SEND );
    sharingIntent.setType("image/jpeg");
    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
    sharingIntent.putExtra( android.content.Intent.EXTRA_STREAM, myUri);
	  startActivity(Intent.createChooser(sharingIntent, "Share Image"));	  
	}
	public void abrirImagenUri( Uri myUri ){
    // Opens the image in whatever app handles viewing it; any failure, such as no app able to view
    // it, is logged and ignored.
    try 
    {
      Intent intent = new Intent(Intent.ACTION_VIEW, myUri );
      startActivity(intent);
    }
    catch ( Exception e ) { e.printStackTrace(); }
	}

  public boolean reloadImage()
  {
    // Recycles the current photo before decoding again, so slot 199 must not be drawn until this
    // call returns.
    removeSprite(199);
    BitmapFactory.Options options = new BitmapFactory.Options();
    // First decode pass reads only the image size into options; the second pass below decodes the
    // pixels with the chosen sample size.
    options.inSampleSize = 1;
    options.inTargetDensity = EngineInDensity;
    options.inJustDecodeBounds = true;
    //Returns null, sizes are in the options variable
  	BitmapFactory.decodeFile(filePathSeleccionFoto, options);
  	// Picks the sample size from the pixel count; later tests overwrite earlier ones, so the
  	// largest threshold passed wins. A 4000 by 3000 photo has 12,000,000 pixels, passes 2,560,000
  	// and 10,240,000 but not 25,600,000, and gets inSampleSize 4.
  	long tamanhoFoto=options.outHeight*options.outWidth;
  	if( tamanhoFoto > 640*400*10 ) options.inSampleSize = 2;
  	if( tamanhoFoto > 640*400*4*10 ) options.inSampleSize = 4;
  	if( tamanhoFoto > 640*400*10*10 ) options.inSampleSize = 6;
  	if( tamanhoFoto > 640*400*16*10 ) options.inSampleSize = 8;
    // decode full image pre-resized
    options.inJustDecodeBounds = false;
    // now we are ready to load
    try{
      Sprites[199] = BitmapFactory.decodeFile(filePathSeleccionFoto, options);

  		Bitmap bitm = Sprites[199];
  		// Reads the EXIF orientation tag, defaulting to normal, and rotates the decoded bitmap by
  		// 90, 180 or 270 degrees to match; any other value leaves it as decoded.
  		int rotation = new ExifInterface(filePathSeleccionFoto).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
  		Log.w("ExifInteface .........", "rotation =" +rotation);
      Log.e("orientation", "" + rotation);
  	  Matrix matrix = new Matrix();
  	  if( rotation==ExifInterface.ORIENTATION_ROTATE_180 )
  	  {
  	    matrix.postRotate(180);
  	    Log.w("in orientation", "" + rotation);
  	    bitm = Bitmap.createBitmap(Sprites[199] , 0, 0, Sprites[199].getWidth(), Sprites[199].getHeight(), matrix, true);	                	   
  	  } else
  	  if( rotation==ExifInterface.ORIENTATION_ROTATE_90 )
  	  {
  	    matrix.postRotate(90);
  	    Log.e("in orientation", "" + rotation);
  	    bitm = Bitmap.createBitmap(Sprites[199] , 0, 0, Sprites[199].getWidth(), Sprites[199].getHeight(), matrix, true);				                	    
  	  } else
  	  if( rotation==ExifInterface.ORIENTATION_ROTATE_270 )
  	  {
  	    matrix.postRotate(270);
        Log.e("in orientation", "" + rotation);
  	    bitm = Bitmap.createBitmap(Sprites[199] , 0, 0, Sprites[199].getWidth(), Sprites[199].getHeight(), matrix, true);
  	  }

  	  // Slot 199 now holds the upright bitmap (or the decoded one when no rotation was needed).
  	  Sprites[199] = bitm;
    }
    catch(Exception e){
      Log.w("IMAGEN GRANDE!","IMAGEN GRANDE!");
      // Any exception while decoding, reading EXIF or rotating replaces the photo with the bundled
      // default picture.
      loadSprite( 199,R.drawable.fotopordefecto );
      e.printStackTrace();
    }
    // True whenever slot 199 ends up holding a bitmap, including the default picture.
    return Sprites[199]!=null;
  }
  
	@Override
	protected void onActivityResult( int requestCode,int resultCode,Intent data ) 
	{
	    super.onActivityResult(requestCode, resultCode, data);	    
	    // A result arriving while the intro logo is still running skips the rest of the intro and
	    // goes straight to initialisation on the next frame.
	    if(AppState==-1 ) AppState=0;
	    
	    if( requestCode == REQUEST_SELECT_PHOTO )
	    {
	    	// Starts as failed so a cancelled or unsuccessful pick is reported without further
	    	// work.
	    	estadoSeleccionFoto=ESTADO_SELECCION_FOTO_FALLO;    
	    	if(resultCode == RESULT_OK)
				{ 
	    		estadoSeleccionFoto=ESTADO_SELECCION_FOTO_EXITO;
	        Uri selectedImage = data.getData();
	        String[] filePathColumn = { MediaStore.Images.Media.DATA };
 		         
	        // Looks up the picked content URI in the media store to get its file path, which the
	        // decoding below needs.
	        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	        boolean hayFila = cursor.moveToFirst();
 		     
	        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        // With no row or no path column there is no file to decode: the pick counts as failed.
	        if( !hayFila || columnIndex<0 ) { cursor.close(); estadoSeleccionFoto=ESTADO_SELECCION_FOTO_FALLO; return; }
	        filePathSeleccionFoto = cursor.getString(columnIndex);
	        cursor.close();
	    	// From here the steps match reloadImage: recycle slot 199, read the size, choose a
	    	// sample size, decode, then rotate from EXIF.
	    	removeSprite(199);
	      BitmapFactory.Options options = new BitmapFactory.Options();
	      options.inSampleSize = 1;
	      options.inTargetDensity = EngineInDensity;
	      options.inJustDecodeBounds = true;
	      //Returns null, sizes are in the options variable
      	BitmapFactory.decodeFile(filePathSeleccionFoto, options);
      	// Same thresholds as in reloadImage: over 2,560,000 pixels halves each side, and larger
      	// photos are sampled down further.
      	long tamanhoFoto=options.outHeight*options.outWidth;
      	if( tamanhoFoto > 640*400*10 ) options.inSampleSize = 2;
      	if( tamanhoFoto > 640*400*4*10 ) options.inSampleSize = 4;
      	if( tamanhoFoto > 640*400*10*10 ) options.inSampleSize = 6;
      	if( tamanhoFoto > 640*400*16*10 ) options.inSampleSize = 8;
	      // decode full image pre-resized
	      options.inJustDecodeBounds = false;
	      // now we are ready to load
	      try{
	        // The state was already set to success above, so it stays success even if decoding
	        // fails and the default picture is loaded instead.
	        Sprites[199] = BitmapFactory.decodeFile(filePathSeleccionFoto, options);

	    		Bitmap bitm = Sprites[199];
	    		int rotation = new ExifInterface(filePathSeleccionFoto).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	    		Log.w("ExifInteface .........", "rotation =" +rotation); 
	    	  
          Log.e("orientation", "" + rotation);
	    	  
	    	  Matrix matrix = new Matrix();
	    	  if( rotation==ExifInterface.ORIENTATION_ROTATE_180 )
	    	  {
	    	    matrix.postRotate(180);
	    	    Log.w("in orientation", "" + rotation);
	    	    bitm = Bitmap.createBitmap(Sprites[199] , 0, 0, Sprites[199].getWidth(), Sprites[199].getHeight(), matrix, true);	                	   
	    	  } else
	    	  if( rotation==ExifInterface.ORIENTATION_ROTATE_90 )
	    	  {
	    	    matrix.postRotate(90);
	    	    Log.e("in orientation", "" + rotation);
	    	    bitm = Bitmap.createBitmap(Sprites[199] , 0, 0, Sprites[199].getWidth(), Sprites[199].getHeight(), matrix, true);				                	    
	    	  } else
    	  if( rotation==ExifInterface.ORIENTATION_ROTATE_270 )
    	  {
    	    matrix.postRotate(270);
          Log.e("in orientation", "" + rotation);
    	    bitm = Bitmap.createBitmap(Sprites[199] , 0, 0, Sprites[199].getWidth(), Sprites[199].getHeight(), matrix, true);
    	  }
	    	  
	        Sprites[199] = bitm;
	      }
	      catch(Exception e){
	        Log.w("IMAGEN GRANDE!","IMAGEN GRANDE!");
	        loadSprite( 199,R.drawable.fotopordefecto );
	        e.printStackTrace();
	      }
	 
	    }
	             
	  }
	}	
	
	//* GRAFICOS  *********************************************************************************************
	public void setDefaultCanvas( Canvas c )
	{
	  // Sends drawing back to the surface canvas locked for this frame, ending a setSpriteCanvas
	  // redirection.
	  engineCanvas = engineDefaultCanvas;
	}
	public boolean setSpriteCanvas( int sprite )
	{
	  try
	  {
		  // Redirects later drawing into the sprite's bitmap; returns false when the slot is empty
		  // or its bitmap cannot be drawn into, so use a sprite made by createSprite.
		  engineCanvas = new Canvas(Sprites[sprite]);
		  return true;
	  }
	  catch( Exception e )
	  {
		  return false;
	  }
	}
	public void setClip( int x,int y,int width,int height )
	{
	  // The third and fourth values act as right and bottom edges, not sizes; REPLACE discards any
	  // earlier clip instead of intersecting with it.
	  engineCanvas.clipRect(new RectF(x,y,width,height), Region.Op.REPLACE);
	}
	public void fullClip()
	{
	  setClip( 0, 0, engineCanvas.getWidth(), engineCanvas.getHeight() );
	}
	public void limitClip()
	{
	  // Clips to the centred virtual screen, leaving out the margins of DesplazamientoTrValueX and
	  // DesplazamientoTrValueY on each side.
	  engineCanvas.clipRect(new RectF(DesplazamientoTrValueX,DesplazamientoTrValueY,AnchoDevice-DesplazamientoTrValueX,AltoDevice-DesplazamientoTrValueY), Region.Op.REPLACE);
	}
	/**
	 * Converts a design coordinate to pixels and adds the centring offset: with scale 1.0 and an x
	 * offset of 20, trValueX(100) is 120. trValue scales without offset and suits sizes and
	 * distances.
	 */
	public int trValueX( int valor ) { return  ((int)(valor*ScaleGraphicsDevice))+DesplazamientoTrValueX; }
	public int trValueY( int valor ) { return  ((int)(valor*ScaleGraphicsDevice))+DesplazamientoTrValueY; }
	public int trValue( int valor ) { return (int)(valor*ScaleGraphicsDevice); }
	public boolean createSprite( int sprite,int width,int height )
	{
	  try
	  {
      removeSprite(sprite);
	    // ARGB_8888 gives a bitmap with alpha that can be used with setSpriteCanvas; the old
	    // bitmap in the slot is recycled first.
	    Sprites[sprite] = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
	    return true;
	  }
	  catch( Exception e )
	  {
		  return false;
	  }
	}
	public boolean createSprites( int spriteInicial,int cuantos,int width,int height )
	{
	  int i;
	  for( i=0;i<cuantos;i=i+1 )
	  {
		  // Stops at the first failure and returns false; sprites created before it stay in place.
		  if( !createSprite(spriteInicial+i, width, height) ) return false;
	  }
	  return true;
	}
	public boolean removeSprite( int sprite )
	{
	  try
	  {
		  // An empty slot throws and returns false; the slot keeps pointing at the recycled
		  // bitmap, so it must be reloaded before it is drawn or measured.
		  if( !Sprites[sprite].isRecycled() ) Sprites[sprite].recycle();
		  return true;
	  }
	  catch ( Exception e ) { return false; } 
  }
	public int getSpriteWidth( int sprite ){return Sprites[sprite].getWidth(); }
	public int getSpriteHeight( int sprite ){return Sprites[sprite].getHeight(); }
	public boolean loadSprite( int sprite,int recurso )
	{
	  try {
	    removeSprite(sprite);
	    
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inTargetDensity = EngineInDensity;
	    // The resource is decoded and scaled to EngineInDensity; a failed decode can leave null in
	    // the slot while still returning true.
	    Sprites[sprite] = BitmapFactory.decodeResource(getResources(),recurso,options);
	    
	    return true;
	  }
	  catch ( Exception e ) { return false; }
	}
	public boolean loadScaledSprite( int sprite,int recurso,int factor )
	{
	  try
	  {
	    removeSprite(sprite);
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    // factor is the decoder's sample size, so 2 decodes the resource at half width and half
	    // height.
	    options.inSampleSize = factor;
	    options.inTargetDensity = EngineInDensity;
	    Sprites[sprite] = BitmapFactory.decodeResource(getResources(),recurso,options);
	    return true;
	  }
	  catch(Exception e){ }
	  return false;
	}
	public boolean loadSpritesVertical( int spriteInicial,int cuantos,int recurso )
	{
	  try{
	    // The whole strip is kept in Strips and each sprite is cut from it; after MaxStrips strips
	    // the next one throws and the method returns false.
	    Strips[contadorStrips] = BitmapFactory.decodeResource(getResources(),recurso);
	    int tira_width = Strips[contadorStrips].getWidth();
	    int tira_height = Strips[contadorStrips].getHeight();
	    // Each sprite is a 1/cuantos share of the strip height; offsets accumulate as floats and
	    // are truncated, so a 100 pixel strip cut into 3 gives rows at 0, 33 and 66, each 33 high.
	    float alto_sprite = (float)tira_height/(float)cuantos;
	    float desplazamiento = 0;
	    for(int sprite=spriteInicial;sprite<spriteInicial+cuantos;sprite++ )
	    {
	      removeSprite(sprite);
	      Sprites[sprite] = Bitmap.createBitmap(Strips[contadorStrips],0,(int)desplazamiento,tira_width,(int)alto_sprite);
	      desplazamiento = desplazamiento + alto_sprite;
	    }
	    // The counter advances only after every sprite was cut, so a failed load reuses the same
	    // Strips slot next time.
	    contadorStrips = contadorStrips + 1;
	    return true;
	  }
	  catch(Exception e){}
	  return false;
	}
	public boolean loadSpritesHorizontal( int spriteInicial,int cuantos,int recurso )
	{
	  
	  try{
	    Strips[contadorStrips] = BitmapFactory.decodeResource(getResources(),recurso);
	    int tira_width = Strips[contadorStrips].getWidth();
	    int tira_height = Strips[contadorStrips].getHeight();
	    // Same slicing as the vertical loader, but across the width: a 300 pixel strip in 4 gives
	    // sprites 75 wide at x 0, 75, 150 and 225.
	    float ancho_sprite = (float)tira_width/(float)cuantos;
	    float desplazamiento = 0;
	    for(int sprite=spriteInicial;sprite<spriteInicial+cuantos;sprite++ )
	    {
	    	removeSprite(sprite);
	      Sprites[sprite] = Bitmap.createBitmap(Strips[contadorStrips],(int)desplazamiento,0,(int)ancho_sprite,tira_height);
	      desplazamiento = desplazamiento + ancho_sprite;
	    }
	    contadorStrips = contadorStrips + 1;
	    return true;
	  }
	  catch ( Exception e ){ return false; }
	  
	}
	public void drawSprite( int sprite,int x,int y )
	{
	  engineCanvas.drawBitmap(Sprites[sprite], x, y, FiltroSprite);	  
	  
	}
	public void drawSprite( int sprite,int x,int y,int posicion ) // x,y con coordenadas de pantalla
	{
		  switch ( posicion )
		  {
		    // Shifts the top-left corner so the anchor point lands on x,y; POS_UP_LEFT and any
		    // unknown code leave x,y unchanged.
		    case POS_UP_RIGHT: x = x-Sprites[sprite].getWidth(); break;		
		    case POS_DOWN_LEFT: y = y-Sprites[sprite].getHeight(); break;	      
		    case POS_DOWN_RIGHT: x = x-Sprites[sprite].getWidth();
		                         y = y-Sprites[sprite].getHeight(); break;
		    // Centring halves the size: a 100 by 60 sprite centred at (240,320) is drawn with its
		    // corner at (190,290).
		    case POS_CENTER:     x = x-Sprites[sprite].getWidth()/2;
		                         y = y-Sprites[sprite].getHeight()/2; break;
		    case POS_DOWN_CENTER:x = x-Sprites[sprite].getWidth()/2; 
		                         y = y-Sprites[sprite].getHeight(); break;
		    case POS_UP_CENTER:  x = x-Sprites[sprite].getWidth()/2; 	
		  }		
			drawSprite( sprite,x,y);		
	}
	public void drawSpriteTr( int sprite,int x,int y,int posicion )
	{
	  drawSprite( sprite,trValueX( x ),trValueY( y ),posicion );
	}
	public void drawScaledSprite( int sprite,int x1,int y1,int x2,int y2 )
	{
	  // A null source rectangle means the whole bitmap is stretched into the destination, whose
	  // x2,y2 are its right and bottom edges.
	  Rect src = null;
	  Rect dest = new Rect(x1,y1,x2,y2);	  
	  engineCanvas.drawBitmap(Sprites[sprite], src, dest, FiltroSprite);
	}	
	public void drawScaledSpriteTr( int sprite,int x1,int y1,int x2,int y2 )
	{
	  drawScaledSprite( sprite,trValueX(x1),trValueY(y1),trValueX(x2),trValueY(y2) );
	}
	Camera mCamera = new Camera();
	Matrix mMatrix = new Matrix();
	public void draw3DSpriteTr(int sprite,int x,int y,float rotationX,float rotationY,float rotationZ,float zoomx,float zoomy,float offsetx,float offsety)
	{
	  int centreX = trValueX(x);
	  int centreY = trValueY(y);
	  int spriteWidth = Sprites[sprite].getWidth();
	  int spriteHeight = Sprites[sprite].getHeight();
	  
	  // save and restore keep the camera's rotations from adding up across calls; only the
	  // resulting matrix is kept.
	  mCamera.save();
	  mCamera.rotateX(rotationX);
	  mCamera.rotateY(rotationY);
	  mCamera.rotateZ(rotationZ);
	  mCamera.getMatrix(mMatrix);
	  mCamera.restore();

	  // The pre-translation moves the rotation point to a fraction of the sprite: offsets of 0.5
	  // rotate and scale around its centre, 0 around its top-left corner.
	  mMatrix.preTranslate(-(int)((spriteWidth*offsetx)), -(int)(spriteHeight*offsety));
	  // Scaling and the final move to the translated screen point are applied after the rotation.
	  mMatrix.postScale(zoomx, zoomy);
	  mMatrix.postTranslate(centreX, centreY);
	  
	  engineCanvas.drawBitmap(Sprites[sprite], mMatrix, FiltroSprite);
	}
		
	public void setColor(int alpha, int R, int G, int B)
	{
	  alphaGlobal = alpha;
	  rGlobal = R;		    	    
	  gGlobal = G;
	  bGlobal = B;
	  MiColor.setARGB(alpha, R, G, B);
	}
	public void setColor(int color)
	{
	  // Splits a packed ARGB int into its four channels: 0x80888888 gives alpha 128 and red, green
	  // and blue 136.
	  int alpha = (color>>24)&0xFF;
	  int R = (color>>16)&0xFF;		    	    
	  int G = (color>>8)&0xFF;
	  int B = (color)&0xFF;
	  alphaGlobal = alpha;
	  rGlobal = R;		    	    
	  gGlobal = G;
	  bGlobal = B;
	  MiColor.setARGB(alpha, R, G, B);
	}
	public void setColorFilterMulAdd(int redMul,int greenMul,int blueMul, int redAdd,int greenAdd,int blueAdd)
	{
	  // Packs the 0 to 255 channel values into RGB ints: multipliers (255,128,0) give 0xFF8000.
	  // The filter stays on the sprite Paint and affects every later sprite draw until
	  // resetColorFilterMulAdd.
	  LightingColorFilter myFilter = new LightingColorFilter(redMul*65536+greenMul*256+blueMul,redAdd*65536+greenAdd*256+blueAdd);
	  FiltroSprite.setColorFilter(myFilter);
	}
	public void setColorFilterMulAdd(int color,int add)
	{
	  LightingColorFilter myFilter = new LightingColorFilter(color,add);
	  FiltroSprite.setColorFilter(myFilter);
	}
  
	public void setAlpha( int alpha )
	{
	  // Sets transparency for all later sprite draws, since every sprite uses FiltroSprite.
	  FiltroSprite.setAlpha( alpha );
	}	
	public void resetColorFilterMulAdd()
	{
	  FiltroSprite.setColorFilter(null);
	}
	public void setAntialias(boolean stat)
	{
	  MiColor.setAntiAlias(stat);
	}
	public void drawLinea( int x1,int y1,int x2,int y2 )
	{
	  engineCanvas.drawLine(x1,y1,x2,y2,MiColor);
	}
	public void drawLineaTr( int x1,int y1,int x2,int y2 )
	{
	  drawLinea(  trValueX(x1),
	              trValueY(y1),
	              trValueX(x2),
	              trValueY(y2) );	
	}
	public void fillArea( int x1,int y1,int x2,int y2 )
	{
		engineCanvas.drawRect(x1, y1, x2, y2, MiColor);
	}
	public void fillAreaTr( int x1,int y1,int x2,int y2 )
	{
	  fillArea( trValueX(x1),trValueY(y1),trValueX(x2),trValueY(y2) );					 	
	}

	public void defineVirtualScreen( int ancho,int alto )
	{
		// Centres a design area smaller than the screen: with a 480 wide screen and ancho 400, the
		// x offset is trValue(40) = 40 pixels on each side.
		DesplazamientoTrValueX = trValue((AnchoVirtualScreen-ancho)/2);
		DesplazamientoTrValueY = trValue((AltoVirtualScreen-alto)/2);
		AnchoVirtualScreenDefined=ancho;
		AltoVirtualScreenDefined=alto;
	}
	public void clearLimits()
	{
		// Paints the margins left by defineVirtualScreen with the current colour, top and bottom
		// bands first, then left and right; with zero offsets nothing is drawn.
		if( DesplazamientoTrValueY>0 )
		{
	    fillArea( 0,0,AnchoDevice,DesplazamientoTrValueY );
	    fillArea( 0,AltoDevice-DesplazamientoTrValueY-1,AnchoDevice,AltoDevice );
		}
		if( DesplazamientoTrValueX>0 )
		{
	    fillArea( 0,0,DesplazamientoTrValueX,AltoDevice );
	    fillArea( AnchoDevice-DesplazamientoTrValueX-1,0,AnchoDevice,AltoDevice );
		}
	}
	//* TEXTOS ************************************************************************************************	
	public void setText( int size )
	{
	  MiColor.setTextSize(size);
	}
	public void setTextAlign( int posicion )
	{
		anchorGlobal=posicion;
    // Only the three top anchors change the Paint alignment; other codes are stored in
    // anchorGlobal but leave the alignment as it was.
    switch ( posicion )
    {
      case POS_UP_LEFT: MiColor.setTextAlign(Paint.Align.LEFT); break;
      case POS_UP_RIGHT: MiColor.setTextAlign(Paint.Align.RIGHT); break;
      case POS_UP_CENTER: MiColor.setTextAlign(Paint.Align.CENTER); break;
    }
	}
	public int getTextWidth( String text )
	{
  	return ((int)MiColor.measureText(text));
	}
	public void drawText( String text,int x,int y )
	{ 
	  engineCanvas.drawText(text, x, y, MiColor);		
	}
	public void drawText( final String text,final int x, final int y,final int posicion )
	{
	  // The anchor in force before the call is restored afterwards, so a per-call alignment does
	  // not leak into later text.
	  int anchor = anchorGlobal;
		setTextAlign(posicion);
		drawText(text,x,y);
	  setTextAlign(anchor);
	}
	public void drawTextTr(String texto, int x, int y)
	{
	  drawText( texto,trValueX(x),trValueY(y) );
	}
	public void drawTextTr(String texto, int x, int y, int posicion)
	{
		drawText( texto,trValueX( x ),trValueY( y ),posicion );
	}
	public void drawShadowedText( String text,int x,int y,int shadowOffset,int shadowColor )
	{
		// Guardar el color actual
	  int alpha_backup,r_backup,g_backup,b_backup; // Copia las variables globales
	  // The current colour is saved from the channel copies, so it must have been set through
	  // setColor for the restore to be correct.
	  alpha_backup = alphaGlobal;
	  r_backup = rGlobal;		    	    g_backup = gGlobal;    b_backup = bGlobal;
	  
		// Cambia de color:
		setColor(shadowColor);
		
		// Pintar la sombra
	  drawText(text,x+shadowOffset,y+shadowOffset);
	  
	  // Dejar los colores originales
	  setColor(alpha_backup,r_backup,g_backup,b_backup);
	  
	  // Pintar el texto bueno
	  drawText(text,x,y);
	}
	public void drawShadowedText( String text,int x,int y,int posicion,int shadowOffset,int shadowColor )
	{
	  int anchor = anchorGlobal;
		setTextAlign(posicion);
		drawShadowedText( text,x,y,shadowOffset,shadowColor );		
	  setTextAlign(anchor);
	}
	public void drawShadowedTextTr( String text,int x,int y,int shadowOffset,int shadowColor )
	{
	  drawShadowedText( text,trValueX( x ),trValueY( y ),trValue( shadowOffset ),shadowColor );
	}	
	public void drawShadowedTextTr( String text,int x,int y,int posicion,int shadowOffset,int shadowColor )
	{
	  int anchor = anchorGlobal;
		setTextAlign(posicion);
		drawShadowedTextTr( text,x,y,shadowOffset,shadowColor );		
	  setTextAlign(anchor);
	}
	public void drawOutlinedText( String text,int x,int y,int borde,int color )
	{
	  int alpha_backup,r_backup,g_backup,b_backup; // Copia las variables globales
	  alpha_backup = alphaGlobal;
	  r_backup = rGlobal;		    	    g_backup = gGlobal;    b_backup = bGlobal;
	  
		// Cambia de color:
		setColor(color);
		
		// Pintar el borde
	  drawText(text,x+borde,y);
	  // The border is the text drawn four times, shifted by borde left, right, up and down, before
	  // the main text goes on top.
	  drawText(text,x-borde,y);
	  drawText(text,x,y+borde);
	  drawText(text,x,y-borde);
	  
	  // Dejar los colores originales
	  setColor(alpha_backup,r_backup,g_backup,b_backup);
	  
	  // Pintar el texto bueno
	  drawText(text,x,y);
	}
	public void drawOutlinedText( String text,int x,int y,int posicion,int borde,int color )
	{
	  int anchor = anchorGlobal;
		setTextAlign(posicion);
		drawOutlinedText( text,x,y,borde,color );		
	  setTextAlign(anchor);
	}
	public void drawOutlinedTextTr( String text,int x,int y,int borde,int color )
	{
		drawOutlinedText( text,trValueX( x ),trValueY( y ),trValue( borde ),color );
	}
	public void drawOutlinedTextTr( String text,int x,int y,int posicion,int borde,int color )
	{
		int anchor = anchorGlobal;
		setTextAlign(posicion);
		drawOutlinedTextTr( text,x,y,borde,color );		
	  setTextAlign(anchor);
	}	
	public int sizeText( String text )
	{
		return (int)MiColor.measureText(text);
	}
	//* SONIDO ************************************************************************************************
	SoundPool sPool;
	
	public boolean loadSound( int cual,int recurso ) 
	{
	  try
	  {
	  	// SoundPool returns a sample id at once and loads in the background; playSound uses that
	  	// id.
	  	Sound[cual] = sPool.load(getBaseContext(),recurso,1);		  	
	  	return true;
	  }
	  catch ( Exception e ) { return false; }
	}
	public boolean loadMusic( int cual,int recurso ) 
	{
	  try
	  {
	  	// Only the raw resource id is stored; playMusic creates a new MediaPlayer from it each
	  	// time.
	  	Music[cual] = recurso; // Utilizo el propio valor
		  return true;
	  }
	  catch ( Exception e ) { return false; }
	}
	public void stopSound() 
	{
	}
	public void playSound( int cual,int volumen ) 
	{
		// volumen and GlobalVolume are both percentages (0 to 100), so the result runs from 0 to
		// 255. Example: 50 and 100 give 255*50*100/10000 = 127. SoundPool takes it as 0 to 1.
		int local_volumen = 255*volumen*GlobalVolume/10000;
		// Priority 1, loop 0 (play once) and rate 1.0 (normal speed); the same volume goes to both
		// channels.
		sPool.play(Sound[cual],local_volumen/255f,local_volumen/255f, 1, 0, 1.0f);		
	}
	public void playMusic( int cual,boolean loop,int volumen ) 
	{
		// Same 0 to 255 scale as playSound, given to MediaPlayer.setVolume as 0 to 1.
		int local_volumen = 255*volumen*GlobalVolume/10000;
		// Any track already playing is stopped and released before mPlayer is replaced, otherwise
		// the old player would keep sounding with no handle left to stop it.
		if(musicplaying) mPlayer.release();
		mPlayer = MediaPlayer.create(getBaseContext(), Music[cual]);
		musicVolumenInterno=local_volumen;
		mPlayer.setVolume(local_volumen/255f, local_volumen/255f);
		mPlayer.setLooping(loop);
		mPlayer.start();
		musicplaying=true;
	}
	public void stopMusic() 
	{
	  // Releasing frees the player entirely, so music can only restart through a new playMusic
	  // call.
	  if(musicplaying) mPlayer.release();
	  musicplaying=false;
	}
	public void setVolume( int volume )
	{
	  // Affects only sounds and music started after this call; a track already playing keeps its
	  // volume.
	  GlobalVolume=volume;
	}
	public int getVolume()
	{
	  return GlobalVolume;
	}
	public void removeSound( int sentence ) {	 Sound[sentence]=0;	}
	public void removeMusic( int sentence ) {	 Music[sentence]=0;	}
	
	public void dialogoSalirse()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed with Back or by tapping outside; the user must choose yes
		// or no.
		builder.setMessage(getString(R.string.salir))
		               .setCancelable(false)
		               .setPositiveButton(getString(R.string.salirSi),
		            		   new DialogInterface.OnClickListener() 
		            		   {               //"Si"
		                       public void onClick(DialogInterface dialog, int id) {
		                    	   // On yes, music is released and the game is finished and
		                    	   // cleaned up before the Activity closes.
		                    	   stopMusic();
		                    	   miJuego.finishGame();		                           
		                    	   miJuego.despuesDeFinishGame();		                           
		                           engine.this.finish();
		                       }
		                   })
		               .setNegativeButton(getString(R.string.salirNo),  //"No"
		            		   new DialogInterface.OnClickListener() 
		            		   {
		                       public void onClick(DialogInterface dialog, int id) 
		                       {
		                            dialog.cancel();
		                       }
		                   });
		builder.create().show();		
	}
	
}
