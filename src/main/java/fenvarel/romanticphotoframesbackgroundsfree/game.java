/*
 * Runs a photo-frame editor on top of the engine. processGame advances a fixed 25 ms tick
 * (fisicaMenu or fisicaCreditos) and then paints the current state. The user's photo in sprite 199
 * is drawn with the chosen frame sprite and caption text into the off-screen bitmap miBitmap,
 * which pintarMenu scales onto the screen and guardarImagen writes out as a JPEG. onTouch only
 * sets order flags and drag state, which the next tick reads. A change of numeroPelo makes
 * actualizaPelo reload the frame and rebuild the bitmap. Photo path and placement live in private
 * files: initGame reads them back and finishGame writes the placement.
 */
package fenvarel.romanticphotoframesbackgroundsfree;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class game
{
	/**
	 * Single engine instance; every load, draw, file and UI call in this class goes through it.
	 */
	engine miEngine;
	
	// Modo demo
	public static final boolean esDemo = true;
	/**
	 * totalPelos is the number of frames; ordenFondo and the per-frame tables in ajustaFoto and
	 * pintarFoto each hold 16 entries. List positions at or above totalDemo are greyed and get the
	 * prohibido sign, and with 999 no position of the 16 reaches it.
	 */
	public static final boolean masProgramas = false;
	private static final int totalPelos = 16;
	private static final int totalDemo = 999;
	
	/**
	 * Chooses which physics and paint routine processGame runs; only the two values below are
	 * handled.
	 */
	public int estadoJuego;
	public final static int EstadoJuegoMenu = 1;
	public final static int EstadoJuegoCreditos = 2;
	/**
	 * 25 ms per tick gives 40 physics ticks per second.
	 */
	private final static int MILISEGUNDOS_POR_CICLO = 25;
	private long lastTime;
	/**
	 * Counts ticks since iniciaMenu; drives alphaCiclico, the keyboard step at tick 40 and the
	 * help box after tick 60.
	 */
	private int contadorCiclos;

	// Fuentes
	Typeface fuente1,fuente2,fuente3;
	
	// Sprites
	private final static int Grafico_prohibido = 2;
	/**
	 * Fixed sprite slots. Thumbnails use slots 30 to 36 (Grafico_listaPelos plus a cache index),
	 * and slot 199 holds the user's photo.
	 */
	private final static int Grafico_background = 0;
	private final static int Grafico_flechaizq = 3;
	private final static int Grafico_flechader = 4;
	private final static int Grafico_pelo = 5;
	private final static int Grafico_skin = 6;
	private final static int Grafico_listaPelos = 30;

	/**
	 * Resets placement to neutral defaults. When a photo is present it reads the photo size from
	 * sprite 199 and applies the current frame's preset; any failure there clears tenemosFoto, so
	 * the photo is no longer drawn.
	 */
	void iniciaVariablesFoto()
	{
		fotoX = 0;
		fotoY = 0;
		// Drag baseline starts at the reset position; onTouch overwrites it on each ACTION_DOWN.
		ultimoArrastreX = fotoX;
		ultimoArrastreY = fotoY;

		anchoFoto = 100;
		altoFoto = 100;
		sizeFoto = 60.0f;
		rotacionFoto = 0;
		try
		{
			if( tenemosFoto )
			{
				anchoFoto = miEngine.Sprites[199].getWidth();
				altoFoto = miEngine.Sprites[199].getHeight();
				
				ajustaFoto();
			}
		}
		catch( Exception e ) { tenemosFoto = false; e.printStackTrace(); }
	}
	/**
	 * Applies the preset placement for frame numeroPelo, which must be 0 to 15. The size entry is
	 * the share of 614 px that the photo's shorter side should cover. Example for frame 0 with a
	 * 1228x2000 photo: alto=1228, sizeFoto=84*614/1228=42, drawn at scale 0.42, so the short side
	 * becomes about 516 px, which is 84% of 614.
	 */
	void ajustaFoto()
	{
		// fotoX,fotoY,rotacionFoto,sizeFoto
		int[] listaFotoX=	{ 0, 6, 69, 12,  250,-48,-20,-45, 53,-115, 65,  0,63, 11,-79, 56 };
		int[] listaFotoY=	{ -92,0,-8, 0,  -19, 106,-25,-45, 92, 28,-165, 8, 43,-151,-105, -23 };
		int[] listaFotoRotacion=	{ 0, 0, 0, 0,    9,   9, 0,  4, 14, 14,  355,  0,356, 24, 0, 29 };
		float[] listaFotoSize=	{ 84.0f, 99.0f, 75,  46,   42,  45, 48, 45, 26.0f, 40.0f,30.0f, 80, 82, 63,  27, 65 };
		
		fotoX = listaFotoX[numeroPelo];
		fotoY = listaFotoY[numeroPelo];
		rotacionFoto = listaFotoRotacion[numeroPelo];
		float alto;
		if( anchoFoto < altoFoto )
			alto = anchoFoto;
		else
			alto = altoFoto;
		sizeFoto = listaFotoSize[numeroPelo] * 614.0f / alto;
		
		// A value of 5 makes the next five paints rebuild miBitmap. pintarFoto decrements first,
		// so four paints draw the frame at alpha 185 and the fifth, reaching 0, draws it opaque
		// and leaves that result in the bitmap.
		transparenciaFondo = 5;
	}
	int dameRecurso()
	{
		// Base id of the frame drawables; actualizaPelo adds numeroPelo to it, using the ids as
		// consecutive.
		return R.drawable.fondo_001;
	}
	int dameRecursoPreview()
	{
		// Base id of the thumbnail drawables; pintarMenu adds ordenFondo[i] to it in the same way.
		return R.drawable.p_fondo_001; 
	}
	private final static boolean CargaFotoPorDefecto = false;
	/**
	 * Width of one strip item in virtual pixels: item i is centred at i*230+115 minus the scroll
	 * offset.
	 */
	private final static int AnchoElementoListaPelos = 230;
	/**
	 * Repaint countdown shared by touch, physics and paint code (see ajustaFoto).
	 */
	public static volatile int transparenciaFondo = 5;
	/**
	 * Maps strip position to frame number. Position 0 shows and selects frame 4, position 1 frame
	 * 0, and so on.
	 */
	private final static int[] ordenFondo =		// Orden en que aparecen los fondos en la lista
	{
			4,0,5,6,11,2,9,
			7,1,12,3,13,10,
			8,14,15
	};
	/**
	 * listaPelosX is the scroll target set by dragging; listaPelosX_Suave eases toward it in
	 * pintarMenu and is what gets painted.
	 */
	private volatile int listaPelosX = 0;
	private volatile int listaPelosX_Suave = 0;
	/**
	 * Set in initGame to the virtual screen size; rAncho and rAlto scale fractions against them.
	 */
	private volatile int anchoUI = 100;
	private volatile int altoUI = 100;
	/**
	 * Height of the bottom frame strip, 40% of altoUI.
	 */
	private int desplazamientoMenu = 0;
	private int desplazamientoColor = 0;

	// Estado del menu
	public boolean ordenSeleccionarFoto;
	public boolean ordenAmpliar;
	public boolean ordenReducir;
	public boolean ordenRotIzq;
	public boolean ordenRotDer;
	public boolean ordenCreditos;
	
	// parametros de la foto
	public boolean tenemosFoto;
	/**
	 * Photo scale in percent (drawn at sizeFoto/100), kept within 20 to 240 by the buttons and
	 * onScale.
	 */
	private volatile float sizeFoto;
	/**
	 * Offset of the photo centre from the bitmap centre; dragging keeps it within plus or minus
	 * 400.
	 */
	private volatile int fotoX;
	private volatile int fotoY;
	private volatile int anchoFoto;
	private volatile int altoFoto;
	/**
	 * Degrees, kept within 0 to 359 by the rotation buttons.
	 */
	private volatile int rotacionFoto;
	private boolean arrastrandoFoto;
	private boolean arrastrandoPelo;
	/**
	 * While true, drag moves are tracked but do not shift the photo, so a pinch does not also pan
	 * it.
	 */
	public volatile boolean gestureEscalando;
	private volatile int ultimoArrastreX;
	private volatile int ultimoArrastreY;
	/**
	 * Time of the last ACTION_DOWN; a strip touch held longer than 500 ms no longer counts as a
	 * tap.
	 */
	private long ultimoRatonDown = 0;
	
	// Parametros de orden del usuario
	private int numeroPelo = 0;
	private int numeroPeloOld = 0;
	/**
	 * Makes the first tick load the frame without applying its preset, so the placement read by
	 * leerDatosFoto survives start-up.
	 */
	private boolean forzarCarga = true;
	/**
	 * Visibility of the strip scroll arrows, updated while the strip is dragged.
	 */
	private boolean pintaflechaizq = false;
	private boolean pintaflechader = true;
	/**
	 * Set on a strip ACTION_DOWN and cleared once a move exceeds 12 px or 500 ms; if still set at
	 * ACTION_UP, the touch is taken as a tap that picks a frame.
	 */
	private boolean seleccionarPeloArrastre=false;
	
	// infra
	private boolean ordenGuardarImagen=false;
	private boolean facebook=false;
	/**
	 * Number of the next saved file; persisted by guardarDatosFoto.
	 */
	private int contadorGuardarImagen=1;
	private String cadenaGuardarImagen="";
	private String cadenaBy="By Romantic Photo Frame";
	private String textoMensaje="";
	/**
	 * Paints remaining for the message box; mostrarMensaje sets it to 150.
	 */
	private int tiempoMensaje=0;
	public volatile int nfuente=1;
	
	// Arrays
	int cacheGraficos[] = {0,0,0,0,0,0,0};	// Cache de miniaturas para optimizar sprites
	int posicionCacheGraficos = 0;

	// compartir
	Canvas miCanvas = null;
	/**
	 * Composite the size of the frame sprite, created by actualizaPelo. pintarMenu and
	 * guardarImagen read it, which works because processGame runs a tick, and so the forced first
	 * load, before the first paint.
	 */
	Bitmap miBitmap = null;
	/**
	 * Ticks left to show the prohibido sign; set to 100 by a tap on an unavailable item and
	 * decremented every tick.
	 */
	private int muestraDisponible=0;
	
	// Constructor
	game( engine miEngine )
	{
		this.miEngine = miEngine;
	}

	// Inicia el juego
	public void initGame()
	{
		////////////////////////////// Inicializacion basica de cualquier juego
		miEngine.setColor( 255 , 0 , 0 , 0 );
		miEngine.fillArea( 0 , 0 , miEngine.AnchoDevice , miEngine.AltoDevice );
		anchoUI = miEngine.AnchoVirtualScreenDefined;
		altoUI = miEngine.AltoVirtualScreenDefined;
		// Example: altoUI 1280 gives (int)(0.4f*10000)=4000 and 1280*4000/10000=512 px for the
		// strip.
		desplazamientoMenu = rAlto(0.4f);
		desplazamientoColor = miEngine.AltoVirtualScreenDefined - 680;
		// Carga todos los Sprites en memoria
		miEngine.loadSprite( Grafico_prohibido , R.drawable.prohibido );
		miEngine.loadSprite( Grafico_background , R.drawable.cachitofondo );
		miEngine.loadSprite( Grafico_flechaizq , R.drawable.flechaizq );
		miEngine.loadSprite( Grafico_flechader , R.drawable.flechader );
		miEngine.loadSprite(  Grafico_skin , R.drawable.camarasola );
		miEngine.loadSprite(  7 , R.drawable.camarabrillo );
		miEngine.loadSprite(  8 , R.drawable.facebook );
		miEngine.loadSprite(  9 , R.drawable.carpeta );
		miEngine.loadSprite(  10 , R.drawable.lupa_izquierda );
		miEngine.loadSprite(  11 , R.drawable.lupa_derecha );
		miEngine.loadSprite(  12 , R.drawable.lupa_mas );
		miEngine.loadSprite(  13 , R.drawable.lupa_menos );
		miEngine.loadSprite(  14 , R.drawable.boton_texto );
		miEngine.loadSprite(  15 , R.drawable.lupa_invertir );
		miEngine.loadSprite(  16 , R.drawable.privacypolicy );
		// Carga las fuentes de texto
		fuente1 = Typeface.createFromAsset(miEngine.getAssets(), "rage_italic.ttf");
		fuente2 = Typeface.createFromAsset(miEngine.getAssets(), "cirpnova_d.ttf");
		fuente3 = Typeface.createFromAsset(miEngine.getAssets(), "sflow.ttf");
		miEngine.MiColor.setTypeface(fuente1);
		// The button is a view, so its typeface is set on the UI thread.
		miEngine.runOnUiThread(new Runnable()
		{ public void run() { miEngine.miBoton.setTypeface(fuente1); }});
		miEngine.setAntialias( true );
		miEngine.setText(miEngine.trValue(20));
		// Recarga la ultima imagen si no hay una seleccion recien terminada
		if (miEngine.estadoSeleccionFoto!=engine.ESTADO_SELECCION_FOTO_EXITO)
		{
			if( leerPathFoto() && miEngine.reloadImage() ) { tenemosFoto = true;  transparenciaFondo = 5; }
		}
		// Order matters: iniciaMenu resets the placement and leerDatosFoto then overwrites it with
		// the saved values.
		iniciaMenu();
		leerDatosFoto();
	}

	/////////////////////////////////////////////////////////////////////////////
	int estaEnCache( int idImagen )
	{
		int i;
		for( i = 0 ; i < cacheGraficos.length ; i++ ) if( cacheGraficos[i] == idImagen ) return i;
		return -1;
	}
	void cargaRecursoEnCache( int idImagen )
	{
		// Evicts in round-robin order. After seven loads, the eighth overwrites entry 0 and sprite
		// 30.
		if( estaEnCache( idImagen ) != -1 ) return;
		miEngine.loadScaledSprite( Grafico_listaPelos + posicionCacheGraficos , idImagen , 1 );
		cacheGraficos[posicionCacheGraficos] = idImagen;
		if( ++posicionCacheGraficos >= cacheGraficos.length ) posicionCacheGraficos = 0;
	}

	// Inicia el menu
	void iniciaMenu()
	{
		estadoJuego = EstadoJuegoMenu;
		ordenSeleccionarFoto = false;
		ordenAmpliar = false;
		ordenReducir = false;
		ordenRotIzq = false;
		ordenRotDer = false;
		ordenCreditos = false;
		iniciaVariablesFoto();
		contadorCiclos = 0;
    	lastTime = miEngine.currentTime();
    }
	
	/////////////////////////////////////////////////// menu
	private int alphaCiclico()
	{
		int c=contadorCiclos%70;
		if (c<35) 
			c=c*10; 
		else 
			c=(70-c)*10;
		if (c<80)
			c=80;
		else if (c>255)
			c=255;
		return c;
	}
	/**
	 * Tiles the background sprite in 430x420 steps, drawn at each tile's centre and darkened by
	 * multiplying with 0x50.
	 */
	private void borraFondo()
	{
		int x,y;
		miEngine.setColorFilterMulAdd(0xff505050, 0 );
		for( y = 0 ; y <= miEngine.AltoVirtualScreenDefined ; y += 420 )
			for( x = 0 ; x <= miEngine.AnchoVirtualScreenDefined ; x += 430 )
    			miEngine.draw3DSpriteTr(Grafico_background,x+215,y+210 ,0 , 0,0,1.0f,1.0f,0.5f,0.5f );
		miEngine.resetColorFilterMulAdd();
	}
	/**
	 * Converts a fraction to pixels using four decimals of integer precision; e.g. anchoUI 720 and
	 * r 0.102 give 720*1020/10000=73.
	 */
	int rAncho( float r )
	{
		return anchoUI * (int)(10000.0f*r) / 10000;
	}
	int rAlto( float r )
	{
		return altoUI * (int)(10000.0f*r) / 10000;
	}
	/**
	 * One physics tick of the menu.
	 */
	private void fisicaMenu()
    {
		contadorCiclos++;
		muestraDisponible--;
		// At tick 40, one second in, the UI thread sets editandoTexto and hides the keyboard.
		if (contadorCiclos==40) { miEngine.runOnUiThread(new Runnable()
		{ public void run() { miEngine.editandoTexto=true; miEngine.ocultaTeclado(); }}); 
		}
		if (miEngine.estadoSeleccionFoto==engine.ESTADO_SELECCION_FOTO_EXITO)
		{
			// tenemosFoto must be set before iniciaVariablesFoto, which only reads sprite 199's
			// size when it is true.
			tenemosFoto=true;
			miEngine.estadoSeleccionFoto=engine.ESTADO_SELECCION_FOTO_NADA;
			iniciaVariablesFoto();
			guardarPathFoto();
		}
		// Keeps the composite rebuilding while the photo is dragged.
		if (arrastrandoFoto) transparenciaFondo = 5;
		if (ordenSeleccionarFoto)
		{
			ordenSeleccionarFoto = false;
			// Does not start another picker while one is still awaited.
			if (miEngine.estadoSeleccionFoto!=engine.ESTADO_SELECCION_FOTO_ESPERANDO)
				miEngine.selectImage();
		}
		if (ordenAmpliar)
		{
			// One percent per tick, so a held button zooms 40% per second.
			sizeFoto += 1.0f;
			if (sizeFoto > 240.0f) sizeFoto = 240.0f;
			transparenciaFondo = 5;
		}
		if (ordenReducir)
		{
			sizeFoto -= 1.0f;
			if (sizeFoto < 20.0f) sizeFoto = 20.0f;
			transparenciaFondo = 5;
		}
		if (ordenRotDer)
		{
			rotacionFoto += 1;
			// Wraps so the angle stays within 0 to 359.
			if (rotacionFoto >359) rotacionFoto-=360;
			transparenciaFondo = 5;
		}
		if (ordenRotIzq)
		{
			rotacionFoto -= 1;
			if (rotacionFoto<0) rotacionFoto+=360;
			transparenciaFondo = 5;
		}
		if (ordenCreditos) { ordenCreditos = false; estadoJuego = EstadoJuegoCreditos; }
		// forzarCarga also triggers this on the very first tick.
		if( numeroPelo != numeroPeloOld || forzarCarga ) actualizaPelo();
    }
	/**
	 * Replaces sprite 5 with the selected frame and applies its preset, except on the forced first
	 * load. It then allocates a new miBitmap of the frame's pixel size at density 240, cleared to
	 * black, bound to miCanvas.
	 */
	void actualizaPelo()
	{
		int recurso = dameRecurso();
		miEngine.removeSprite( Grafico_pelo );
		miEngine.loadSprite(  Grafico_pelo , recurso + numeroPelo );
		numeroPeloOld = numeroPelo;

		if( !forzarCarga) ajustaFoto();
		forzarCarga = false;
		miBitmap = Bitmap.createBitmap(miEngine.Sprites[Grafico_pelo].getWidth(),miEngine.Sprites[Grafico_pelo].getHeight(), Bitmap.Config.ARGB_8888);
		miBitmap.setDensity(240);
		miCanvas=new Canvas(miBitmap);
		miCanvas.drawColor(0xff000000);
	}

	///////////////////////////////////////////////////// Creditos
	private void fisicaCreditos()
    {
		contadorCiclos++;
		if (ordenCreditos == true)
		{
			ordenCreditos = false;
			estadoJuego = EstadoJuegoMenu;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	private int pintaTextoPartidoRapidoTr( String texto , int x , int y , int maximoAncho , int textoAlto, int maximoAltoFuente )
    {
    	int maxAncho = miEngine.trValue(maximoAncho);
    	int altoLinea = miEngine.trValue(textoAlto);
    	x = miEngine.trValueX( x );
    	y = miEngine.trValueY( y );
    	int ultimoEspacio = 0;
		int ancho, totalAncho;
		boolean seguir;
		String subTexto;
		int posicionAsterisco = 0;
		int segundoOfssetX = 0;
		int ofssetY = 0;
		int ofssetYOld = 0;
		int espacioReal=0;
		int inicioTexto = 0;
		int finTexto = texto.length();
		int saltoLineaForzado;
		int lineasPintadas=0;
		int total = textoAlto;
		for( saltoLineaForzado =0, seguir = true, totalAncho = 0, ofssetY= 0 ; seguir ; )
		{
			ultimoEspacio = texto.indexOf( ' ' , inicioTexto );
			posicionAsterisco = texto.indexOf( '*' , inicioTexto);
			if( ultimoEspacio == -1 )		// la ultima palabra
			{
				// No more spaces: the chunk runs to the end of the text and the loop ends after
				// it.
				ultimoEspacio = finTexto-1;
				seguir = false;
			}
			else if ((posicionAsterisco<ultimoEspacio) && (posicionAsterisco!=-1)) 
			{ 	ultimoEspacio=posicionAsterisco-1; 
				saltoLineaForzado=1;
			}
			ultimoEspacio++;
			subTexto = texto.substring( inicioTexto , ultimoEspacio );
			// Skips the asterisk itself so the next chunk starts after it.
			if (saltoLineaForzado==1) ultimoEspacio++;
			inicioTexto = ultimoEspacio;
			ancho = miEngine.sizeText( subTexto );
			if( totalAncho + ancho >= maxAncho || saltoLineaForzado==1 )
			{
				ofssetY +=altoLinea;
				lineasPintadas++;
				total +=textoAlto;
				// A line below the screen still draws this chunk's check, but the loop then stops.
				if( y + ofssetY > miEngine.AltoVirtualScreenDefined )
				{
					saltoLineaForzado=0;
					totalAncho = 0;
					seguir = false;
				}
				else
				{
					saltoLineaForzado=0;
					totalAncho = 0;
				}
			}
            if( subTexto.length() > 0 )
            {
            	// Once maximoAltoFuente line moves are reached, ".." is drawn after the previous
            	// chunk and output stops.
            	if( lineasPintadas >= maximoAltoFuente ) { miEngine.drawText("..",  x+segundoOfssetX, y+ofssetYOld); seguir = false; }
            	else
            	{
            		if (y + ofssetY<miEngine.AltoVirtualScreenDefined + ancho + 30) 
            			{ 
            				miEngine.drawShadowedText(subTexto, x + totalAncho, y + ofssetY,3,0xFF000000);
            			}
    				espacioReal = miEngine.sizeText( " " );
                	// Position for a later "..": end of this chunk minus its trailing space.
                	segundoOfssetX = totalAncho + ancho - espacioReal;
            	}
            	ofssetYOld = ofssetY;
            }
            totalAncho += ancho;
		}        
		return total;
    }
	////////////////////////////////////////////////////////////////////////////////
	private int pintaTextoPartidoRapidoDespla( String texto , int x , int y , int maximoAncho , int textoAlto, int maximoAltoFuente, int despla )
    {
    	int maxAncho = miEngine.trValue(maximoAncho);
    	int altoLinea = miEngine.trValue(textoAlto);
    	x = miEngine.trValueX( x );
    	y = miEngine.trValueY( y );
    	int ultimoEspacio = 0;
		int ancho, totalAncho;
		boolean seguir;
		String subTexto;
		int posicionAsterisco = 0;
		int segundoOfssetX = 0;
		int ofssetY = 0;
		int ofssetYOld = 0;
		int espacioReal=0;
		int inicioTexto = 0;
		int finTexto = texto.length();
		int saltoLineaForzado;
		int lineasPintadas=0;
		int total = textoAlto;
		for( saltoLineaForzado =0, seguir = true, totalAncho = 0, ofssetY= 0 ; seguir ; )
		{
			ultimoEspacio = texto.indexOf( ' ' , inicioTexto );
			posicionAsterisco = texto.indexOf( '*' , inicioTexto);
			if( ultimoEspacio == -1 )		// la ultima palabra
			{
				ultimoEspacio = finTexto-1;
				seguir = false;
			}
			else if ((posicionAsterisco<ultimoEspacio) && (posicionAsterisco!=-1)) 
			{ 	ultimoEspacio=posicionAsterisco-1; 
				saltoLineaForzado=1;
			}
			ultimoEspacio++;
			subTexto = texto.substring( inicioTexto , ultimoEspacio );
			if (saltoLineaForzado==1) ultimoEspacio++;
			inicioTexto = ultimoEspacio;
			ancho = miEngine.sizeText( subTexto );
			if( totalAncho + ancho >= maxAncho || saltoLineaForzado==1 )
			{
				ofssetY +=altoLinea;
				lineasPintadas++;
				x=x+despla;
				total +=textoAlto;
				if( y + ofssetY > miEngine.AltoVirtualScreenDefined )
				{
					saltoLineaForzado=0;
					totalAncho = 0;
					seguir = false;
				}
				else
				{
					saltoLineaForzado=0;
					totalAncho = 0;
				}
			}
            if( subTexto.length() > 0 )
            {
            	if( lineasPintadas >= maximoAltoFuente ) { miEngine.drawText("..",  x+segundoOfssetX, y+ofssetYOld); seguir = false; }
            	else
            	{
            		if (y + ofssetY<miEngine.AltoVirtualScreenDefined + ancho + 30) 
            			{ 
            				miEngine.drawText(subTexto, x + totalAncho, y + ofssetY);
            			}
    				espacioReal = miEngine.sizeText( " " );
                	segundoOfssetX = totalAncho + ancho - espacioReal;
            	}
            	ofssetYOld = ofssetY;
            }
            totalAncho += ancho;
		}        
		return total;
    }
	////////////////////////////////////////////////////////////////////////////////
	public boolean leerPathFoto()
    {
		try
		{
			// Reads at most 300 chars, keeping only those read. A file with no dot counts as no
			// saved photo.
			FileInputStream fis = miEngine.openFileInput("pathfoto");
			InputStreamReader in = new InputStreamReader(fis);
			char[] inputBuffer = new char[300];
			int leidos=in.read(inputBuffer);
			// An empty file makes read return -1; Math.max turns that into an empty string, which
			// has no dot, so the result is false.
			miEngine.filePathSeleccionFoto=new String(inputBuffer,0,Math.max(leidos,0));
			in.close();
			int pos;
			pos=miEngine.filePathSeleccionFoto.lastIndexOf('.');
			if (pos==-1) return false;
			return true;
		}
		catch (IOException e)
		{ 
		}
		return false;
    }
	/**
	 * Overwrites the private file with the engine's current path; with a null path the file is
	 * left as it is.
	 */
	public void guardarPathFoto()
    {
		if (miEngine.filePathSeleccionFoto==null) return;
		try
		{
			FileOutputStream fileOutput=miEngine.openFileOutput("pathfoto", miEngine.MODE_PRIVATE);
			OutputStreamWriter out=new OutputStreamWriter(fileOutput);
            out.write(miEngine.filePathSeleccionFoto);
			out.flush();
            out.close();
		}
		catch (IOException ioe) { ioe.printStackTrace();}
    }
	/**
	 * Reads the placement in exactly the order guardarDatosFoto writes it. A missing or short file
	 * ends in an IOException and returns false, and any fields read before the failure keep their
	 * new values. numeroPelo is then used as a table index.
	 */
	public boolean leerDatosFoto()
    {
		try
		{
			FileInputStream fis = miEngine.openFileInput("datospf0031");
			DataInputStream in = new DataInputStream(fis);
			fotoX=in.readInt();
			fotoY=in.readInt();
			anchoFoto=in.readInt();
			altoFoto=in.readInt();
			sizeFoto=in.readFloat();
			rotacionFoto=in.readInt();
			numeroPelo=in.readInt();
			contadorGuardarImagen=in.readInt();
			in.close();
			return true;
		}
		catch (IOException e) {  }
		return false;
    }
	/**
	 * Writes seven ints and one float, 32 bytes; changing the order or types breaks leerDatosFoto
	 * on existing files.
	 */
	public void guardarDatosFoto()
    {
		try
		{
			FileOutputStream fileOutput=miEngine.openFileOutput("datospf0031", miEngine.MODE_PRIVATE);
			DataOutputStream out=new DataOutputStream(fileOutput);
			out.writeInt(fotoX);
			out.writeInt(fotoY);
			out.writeInt(anchoFoto);
			out.writeInt(altoFoto);
			out.writeFloat(sizeFoto);
			out.writeInt(rotacionFoto);
			out.writeInt(numeroPelo);
			out.writeInt(contadorGuardarImagen);
            out.flush();
            out.close();
		}
		catch (IOException ioe) { ioe.printStackTrace();}
    }
	
	/////////////////////////////////////////////////////////////////////////////////
	// Pinta creditos
	private void pintarCreditos()
	{
		miEngine.limitClip();
		borraFondo();
		// Titulo
		miEngine.setColor( 0xFFF9E2EC );
		miEngine.setText(miEngine.trValue(rAlto(0.070f)));
		miEngine.drawShadowedTextTr("Photo Frames" , miEngine.AnchoVirtualScreenDefined/2, rAlto(0.1428f) , engine.POS_UP_CENTER ,2 , 0x88401020);
		miEngine.setText(miEngine.trValue(rAlto(0.035f)));
		miEngine.drawShadowedTextTr("Copyright 2014 Example Studio" , miEngine.AnchoVirtualScreenDefined/2, rAlto(0.2285f) , engine.POS_UP_CENTER ,2 , 0x88401020);
		miEngine.setText(miEngine.trValue(rAlto(0.035f)));
		miEngine.drawShadowedTextTr("Idea & Design:" , miEngine.AnchoVirtualScreenDefined/2, rAlto(0.3571f) , engine.POS_UP_CENTER ,2 , 0x88401020);
		miEngine.setText(miEngine.trValue(rAlto(0.045f)));
		miEngine.drawShadowedTextTr("Maria Sample" , miEngine.AnchoVirtualScreenDefined/2, rAlto(0.4357f) , engine.POS_UP_CENTER ,2 , 0x88401020);
		miEngine.setText(miEngine.trValue(rAlto(0.035f)));
		miEngine.drawShadowedTextTr("Programming:" , miEngine.AnchoVirtualScreenDefined/2, rAlto(0.5642f) , engine.POS_UP_CENTER ,2 , 0x88401020);
		miEngine.setText(miEngine.trValue(rAlto(0.045f)));
		miEngine.drawShadowedTextTr("Jon Placeholder" , miEngine.AnchoVirtualScreenDefined/2, rAlto(0.6428f) , engine.POS_UP_CENTER ,2 , 0x88401020);
	}
	////////////////////////////////////////////////////////////////////////////////
	private boolean guardarImagen()
    {
		try
		{
			File miCarpetaFotoPF = new File(Environment.getExternalStorageDirectory()+"/photoframe/");
			miCarpetaFotoPF.mkdirs();
			String cn=String.valueOf(contadorGuardarImagen);
			// The counter advances before the write, so a failed save still uses up its number.
			contadorGuardarImagen++;
			cadenaGuardarImagen=Environment.getExternalStorageDirectory()+"/photoframe/"+"rpf"+cn+".jpg";
			FileOutputStream fichero = new FileOutputStream(cadenaGuardarImagen);
			try {
			miBitmap.compress(Bitmap.CompressFormat.JPEG, 99, fichero);
			fichero.flush();
			} finally { fichero.close(); }
			MediaScannerConnection.scanFile(miEngine.getApplicationContext(), new String[] {cadenaGuardarImagen}, null,
			new MediaScannerConnection.OnScanCompletedListener()
			{
				public void onScanCompleted(String path, Uri uri)
				{
					// The flag is read when the scan completes, not when the save started.
					if (facebook==true) miEngine.compartirImagenUri(uri, cadenaBy);
					else miEngine.abrirImagenUri(uri);
				}
			});
			mostrarMensaje(miEngine.getString(R.string.cadenaGuardado)+" photoframe/"+"rpf"+cn+".jpg");
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	// Pinta la foto con el marco y el texto en miBitmap
	private void pintarFoto()
	{
		int ancho = miBitmap.getWidth();
		int alto = miBitmap.getHeight();
		int oldx = miEngine.DesplazamientoTrValueX;
		int oldy = miEngine.DesplazamientoTrValueY;
	    miEngine.DesplazamientoTrValueX = 0;
	    miEngine.DesplazamientoTrValueY = 0;
	    int oldPantallaAncho = miEngine.AnchoVirtualScreenDefined;
		int oldPantallaAlto = miEngine.AltoVirtualScreenDefined;
		miEngine.AnchoVirtualScreenDefined = ancho;
		miEngine.AltoVirtualScreenDefined = alto;
		Canvas oldEngineCanvas = miEngine.engineCanvas;
		// Pinto todo en una zona de memoria
	    try
		{
			miEngine.engineCanvas=miCanvas;
			// Grey base under the photo, visible wherever the photo does not reach.
			miCanvas.drawColor(0xff999999);
			// Foto del usuario
			if( tenemosFoto )
			{
				float sc = sizeFoto / 100.0f;
				// Photo centred on the bitmap plus its offset, rotated and scaled by sizeFoto/100.
				miEngine.draw3DSpriteTr(199,fotoX + miEngine.AnchoVirtualScreenDefined/2, fotoY + miEngine.AltoVirtualScreenDefined/2 ,0.0f,0.0f,rotacionFoto ,  sc,sc ,0.5f , 0.5f );
			}
			// Decrement first, then draw translucent only while still above zero; see ajustaFoto
			// for the resulting five-paint sequence.
			if( transparenciaFondo > 0 ) transparenciaFondo--;
			if( transparenciaFondo > 0 ) miEngine.setAlpha( 185 );
			miEngine.drawSprite( Grafico_pelo , 0 , 0 );
			miEngine.setAlpha( 0xff );
			// Caption layout per frame, indexed by numeroPelo. Frame 4, for example, uses size 56,
			// wrap width 500, stepped shift 100, origin (50,610) in white, line height 56+4=60 and
			// at most 10 lines.
			int[]listaTamTexto=			{60,60,60  ,40,56,50,60, 50,60,50,50,70,60,50,50,60};
			int[]listaAnchoTexto=			{180,300,700,600,500,600,660,400,500,740,440,660,700,440,400,600};
			int[]listaDespla=			{0,0,0    ,0,100,0,0  ,50,70,0,30,0,0,0,0,0};
			int[]listaTextoX=			{15,30,60  ,120,50,60,80,40,100,30,60,70,35,60,400,50};
			int[]listaTextoY=			{70,630,80,410,610,65,410,65,200,60,620,90,80,620,505,885};
			int[]listaColorTexto=			{0xffffffff,0xff000000,0xffffffff,0xffffffff,0xffffffff,0xffffffff,0xffffffff,0xffffffff,0xff4a1d06,0xffffffff,0xffffffff,0xff001340,0xff4c0000,0xffffffff,0xffffffff,0xffffffff};
			if (miEngine.miEditText.getText().toString()!=null)
			{
				String cadena2=miEngine.miEditText.getText().toString();
				miEngine.setColor(listaColorTexto[numeroPelo]);
				miEngine.setText(listaTamTexto[numeroPelo]);
				miEngine.setTextAlign( engine.POS_UP_LEFT );
				pintaTextoPartidoRapidoDespla(cadena2,listaTextoX[numeroPelo], listaTextoY[numeroPelo],listaAnchoTexto[numeroPelo],listaTamTexto[numeroPelo]+4,10,listaDespla[numeroPelo]);
			}
		}
		
	    catch(Exception e) { e.printStackTrace(); }
	    miEngine.engineCanvas = oldEngineCanvas;
	    miEngine.DesplazamientoTrValueX = oldx;
	    miEngine.DesplazamientoTrValueY = oldy;
	    miEngine.AnchoVirtualScreenDefined = oldPantallaAncho;
		miEngine.AltoVirtualScreenDefined = oldPantallaAlto;
	}
	/**
	 * Shows msg in the menu box for the next 150 paints.
	 */
	void mostrarMensaje( String msg )
	{
		textoMensaje = msg;
		tiempoMensaje = 150;
	}
	// Pinta Menu
	private void pintarMenu()
	{
		// Pinta el fondo
		borraFondo();
		// While the keyboard is up, the composite is rebuilt every paint so typed text appears.
		if( miEngine.editandoTexto ) transparenciaFondo = 5;
		if( transparenciaFondo > 0 ) pintarFoto();
		// ajustes fijos de alineaciones que necesita un paint especifico
		int borde = miEngine.AnchoVirtualScreen / 25;
		int dimImagen = miEngine.AnchoVirtualScreen - borde * 2;
		int altoImg = (int)( ((float)dimImagen) * (float)miBitmap.getHeight() / (float)miBitmap.getWidth() );
		float razAlto = (float)miBitmap.getHeight()/(float)miBitmap.getWidth();

		int desp = 0;
		if (razAlto<1f)
		{
			desp = (int)( miEngine.AltoVirtualScreen * 0.28f * (1f-razAlto) );
		}
		Rect salida = new Rect( borde , borde + desp, miEngine.AnchoVirtualScreen - borde , borde + altoImg + desp );
		miEngine.engineCanvas.drawBitmap(miBitmap, null, salida, miEngine.FiltroSprite);

		// Button scale is width/800, capped at 1.
		float esc = miEngine.AnchoVirtualScreenDefined/800.0f;
		if( esc > 1 ) esc = 1;
		// Brightens the side buttons by adding 0x30 to each channel.
		miEngine.setColorFilterMulAdd(0xffffffff, 0x00303030 );
		// Botones laterales
		if( !miEngine.editandoTexto )
		{
			miEngine.draw3DSpriteTr(Grafico_skin , rAncho(0.102f),rAlto(0.120f), 0.0f, 0.0f,0.0f,  esc,esc ,0.5f , 0.5f );
			miEngine.draw3DSpriteTr(14 , rAncho(0.102f),rAlto(0.240f), 0.0f, 0.0f,0.0f,  esc,esc ,0.5f , 0.5f );
			miEngine.draw3DSpriteTr(8 , rAncho(0.102f),rAlto(0.340f), 0.0f, 0.0f,0.0f,  esc,esc ,0.5f , 0.5f );
			miEngine.draw3DSpriteTr(9 , rAncho(0.102f),rAlto(0.440f), 0.0f, 0.0f,0.0f,  esc,esc ,0.5f , 0.5f );
			miEngine.draw3DSpriteTr(10 , rAncho(0.898f),rAlto(0.113f), 0.0f, 0.0f,0.0f,  esc,esc ,0.5f , 0.5f );
			miEngine.draw3DSpriteTr(11 , rAncho(0.898f),rAlto(0.209f), 0.0f, 0.0f,0.0f,  esc,esc ,0.5f , 0.5f );
			miEngine.draw3DSpriteTr(12 , rAncho(0.898f),rAlto(0.306f), 0.0f, 0.0f,0.0f,  esc,esc ,0.5f , 0.5f );
			miEngine.draw3DSpriteTr(13 , rAncho(0.898f),rAlto(0.409f), 0.0f, 0.0f,0.0f,  esc,esc ,0.5f , 0.5f );
			miEngine.draw3DSpriteTr(16 , rAncho(0.898f),rAlto(0.509f), 0.0f, 0.0f,0.0f,  esc,esc ,0.5f , 0.5f );
		}
		miEngine.resetColorFilterMulAdd();
		// Pinta todos los iconos y sus flechas animadas
		int i;
		// Moves one fifth of the way to the target each paint; from 0 toward 230: 46, then 82.
		listaPelosX_Suave = ( 1 * listaPelosX + 4 * listaPelosX_Suave ) / 5;
		int xn;
		for( i = 0 ; i < totalPelos ; i++ )
		{
			xn = i * AnchoElementoListaPelos + (AnchoElementoListaPelos/2);
			xn -= listaPelosX_Suave;
			// Only items overlapping the screen are loaded and drawn, which keeps visible
			// thumbnails within the seven cache slots.
			if( xn > -(AnchoElementoListaPelos/2) && xn < miEngine.AnchoVirtualScreenDefined + AnchoElementoListaPelos/2 )
			{
				{
					int frmtmp = dameRecursoPreview() + ordenFondo[i];
					int c = estaEnCache( frmtmp );
					// Loads on a miss and then looks the slot up again.
					if( c == -1 ) { cargaRecursoEnCache( frmtmp ); c = estaEnCache( frmtmp ); }
					if( c != -1 )
					{
						if( i >= totalDemo  ) miEngine.setColorFilterMulAdd(0xff666666, 0x00000000 );
						// Pinta la miniatura
						miEngine.draw3DSpriteTr( Grafico_listaPelos + c ,xn + 10,miEngine.AltoVirtualScreenDefined-desplazamientoMenu/2,  0.0f, 0.0f, 0.0f ,  1,1 ,0.5f , 0.5f );
						miEngine.resetColorFilterMulAdd();
					}
				}
			}
			// Pinta el cartel prohibido
			if( muestraDisponible > 0 )
			if( i >= totalDemo ) miEngine.draw3DSpriteTr( Grafico_prohibido ,xn + 10,miEngine.AltoVirtualScreenDefined-desplazamientoMenu/2,  0.0f, 0.0f, 0.0f ,  1,1 ,0.5f , 0.5f );
		}
		// Dibuja las flechas de desplazamiento horizontal de la lista de imagenes
		miEngine.setAlpha( alphaCiclico() );
		if( pintaflechaizq ) miEngine.drawSpriteTr( Grafico_flechaizq , 20 , miEngine.AltoVirtualScreenDefined - desplazamientoMenu+80 , engine.POS_CENTER );
		if( pintaflechader ) miEngine.drawSpriteTr( Grafico_flechader , miEngine.AnchoVirtualScreenDefined - 20 , miEngine.AltoVirtualScreenDefined - desplazamientoMenu+80 , engine.POS_CENTER );
		miEngine.setAlpha( 0xff );
		float facMenuEscala = miEngine.AnchoVirtualScreenDefined / 480.0f;
		if( facMenuEscala > 1 ) facMenuEscala = 1;
		
		// With no photo, the camera button pulses and, after 60 ticks (1.5 s), a help box appears.
		if (tenemosFoto==false)
		{
			miEngine.setAlpha( alphaCiclico() );
			miEngine.draw3DSpriteTr( 7 , rAncho(0.102f),rAlto(0.120f), 0.0f, 0.0f,0.0f,  esc,esc ,0.5f , 0.5f );
			miEngine.setAlpha( 0xff );
			if (contadorCiclos>60)
			{	
				miEngine.setColor( 170 , 0 , 0 , 0 );
				miEngine.fillAreaTr((miEngine.AnchoVirtualScreenDefined/2)-230, 130, (miEngine.AnchoVirtualScreenDefined/2)+230, 450);
				miEngine.setTextAlign( engine.POS_UP_LEFT );
				miEngine.setColor( 0xffe0e0e0 );
				miEngine.setText(miEngine.trValue(44));
				pintaTextoPartidoRapidoTr(miEngine.getString(R.string.cadenaAyuda1),(miEngine.AnchoVirtualScreenDefined/2)-200, 200 , 400 , 52 , 6 );
			}
		}
		if( tiempoMensaje > 0 )
		{
			tiempoMensaje--;
			miEngine.setColor( 170 , 0 , 0 , 0 );
			// Box geometry scales with width/480, capped at 1.
			miEngine.fillAreaTr((miEngine.AnchoVirtualScreenDefined/2)-250, (int)(180*facMenuEscala), (miEngine.AnchoVirtualScreenDefined/2)+250, (int)(460*facMenuEscala));
			miEngine.setTextAlign( engine.POS_UP_LEFT );
			miEngine.setColor( 0xffe0e0e0 );
			miEngine.setText(miEngine.trValue( (int)(48.0f * facMenuEscala)));
			pintaTextoPartidoRapidoTr( textoMensaje , (miEngine.AnchoVirtualScreenDefined/2) - (int)(240.0f*facMenuEscala), (int)(240.0f*facMenuEscala) , (int)(480.0f*facMenuEscala) , (int)(56.0f*facMenuEscala) , 6 );
		}
		// Saving runs after painting, from the composite as it stands at this point.
		if( ordenGuardarImagen==true )
		{
			ordenGuardarImagen=false;
			guardarImagen();
		}
	}	

	// Loop Principal del juego	
	public void processGame()
	{
		/////////////////////// CicloFisico del juego ///////////////////////////
		long atime;
		// Waits until the clock reaches lastTime, which can lie up to one tick ahead after the
		// do-while below.
		do atime = miEngine.currentTime(); while( atime < lastTime );
		// Caps catch-up at 12 ticks (300 ms), so after a long pause at most 12 ticks run at once.
		if( atime > lastTime + MILISEGUNDOS_POR_CICLO * 12 ) lastTime = atime - MILISEGUNDOS_POR_CICLO * 12;
		if( estadoJuego == EstadoJuegoMenu )
		{
			// Runs at least one tick per call and keeps going until logical time passes the clock;
			// with the wait above this holds the rate near 40 ticks per second.
			do { lastTime += MILISEGUNDOS_POR_CICLO; fisicaMenu(); } while( atime > lastTime );
		}
		else if( estadoJuego == EstadoJuegoCreditos )
		{
			do { lastTime += MILISEGUNDOS_POR_CICLO; fisicaCreditos(); } while( atime > lastTime );
		}
		
		/////////////////////// PintarPantalla del juego ///////////////////////////
		if( estadoJuego == EstadoJuegoMenu ) pintarMenu();
		else if( estadoJuego == EstadoJuegoCreditos ) pintarCreditos();
	}
	
	public void despuesDeFinishGame()
	{
	}
	/**
	 * Saves placement, frame and file counter for the next start.
	 */
	public void finishGame()
	{
		miEngine.stopMusic();
	    guardarDatosFoto();
	} 

	/**
	 * Multiplies by 1+sc, e.g. 100 with sc 0.05 becomes 105, then clamps to 20 to 240.
	 */
	public void onScale( float sc ) 
	{		
		sizeFoto = sizeFoto*(1f+sc);
		if (sizeFoto < 20.0f) sizeFoto = 20.0f;
		if (sizeFoto > 240.0f) sizeFoto= 240.0f;
		transparenciaFondo = 5;
	}
   /**
    * getAction is compared whole, so multi-pointer actions carrying a pointer index match none of
    * these branches and return false. Touch coordinates are device pixels; virtual positions are
    * turned into device pixels with trValueX/Y before comparing.
    */
   public boolean onTouch( MotionEvent event )
   {
	   int m = event.getAction();
	   int x = (int)event.getX();
	   int y = (int)event.getY();
	   if( m == MotionEvent.ACTION_CANCEL )
	   {
		   ordenAmpliar = false;
		   ordenReducir = false;
		   ordenRotIzq = false;
		   ordenRotDer = false;
		   arrastrandoFoto = false;
		   arrastrandoPelo=false;
		   return true;
	   }
	   else if( m == MotionEvent.ACTION_UP )
	   {
		   ordenAmpliar = false;
		   ordenReducir = false;
		   ordenRotIzq = false;
		   ordenRotDer = false;
		   arrastrandoFoto = false;
		   arrastrandoPelo=false;
		   // Frame tap: the hit test uses the unsmoothed scroll target, and only the strip band
		   // counts.
		   if( seleccionarPeloArrastre )
		   {
			   seleccionarPeloArrastre = false;
			   int i;
			   int xn;
			   for( i = 0 ; i < totalPelos ; i++ )
			   {
				   xn = i * AnchoElementoListaPelos + (AnchoElementoListaPelos/2) - listaPelosX;
					if( i >= totalDemo && esDemo == true  ) { muestraDisponible = 100; }
					else if( x >= miEngine.trValueX( xn - (AnchoElementoListaPelos/2) ) && x < miEngine.trValueX( xn + (AnchoElementoListaPelos/2) ) )
						if( y >= miEngine.trValueY(altoUI - desplazamientoMenu) && y < miEngine.trValueY(altoUI ) )
							{ numeroPelo = ordenFondo[i]; transparenciaFondo = 5; }
			   }
		   }
		   return true;
	   }
	   else if( m  == MotionEvent.ACTION_DOWN )
	   {
		   ultimoArrastreX = x;
		   ultimoArrastreY = y;
		   ultimoRatonDown = miEngine.currentTime();
		   if( estadoJuego == EstadoJuegoMenu )
           {
			   // Tests run in order and the first match wins; the large central area selects a
			   // photo only while none is loaded.
			   if( tenemosFoto==false
					&& x >= miEngine.trValueX( rAncho( 0.2f) ) && x < miEngine.trValueX( rAncho( 0.8f) )
					&& y >= miEngine.trValueY( rAlto( 0.2f) ) && y < miEngine.trValueY( rAlto( 0.8f) ) )			// seleccionar imagen grande
			   {
				   ordenSeleccionarFoto = true;
			   }
			   else if( x >= miEngine.trValueX( rAncho( 0.840f ) ) && x < miEngine.trValueX( rAncho( 0.999f ) )
					&& y >= miEngine.trValueY( rAlto( 0.460f ) ) && y < miEngine.trValueY( rAlto( 0.560f) ) )			// Boton de politica de privacidad
			   {
				   miEngine.startActivity( new Intent( Intent.ACTION_VIEW , Uri.parse("https://privacy.example/policy") ) );
			   }
			   else if( !miEngine.editandoTexto && x >= miEngine.trValueX( rAncho( 0 ) ) && x < miEngine.trValueX( rAncho( 0.190f ) )
					&& y >= miEngine.trValueY( rAlto( 0.060f ) ) && y < miEngine.trValueY( rAlto( 0.180f ) ) )			// Boton de seleccionar foto
			   {
				   ordenSeleccionarFoto = true;
			   }
			   else if( !miEngine.editandoTexto && x >= miEngine.trValueX( rAncho( 0.840f ) ) && x < miEngine.trValueX( rAncho( 0.999f ) )
					&& y >= miEngine.trValueY( rAlto( 0.256f ) ) && y < miEngine.trValueY( rAlto( 0.356f) ) )			// Boton de ampliar
			   {
				   ordenAmpliar = true;
			   }
			   else if( !miEngine.editandoTexto && x >= miEngine.trValueX( rAncho( 0.840f ) ) && x < miEngine.trValueX( rAncho( 0.999f ) )
					&& y >= miEngine.trValueY( rAlto( 0.359f ) ) && y < miEngine.trValueY( rAlto( 0.459f) ) )			// Boton de reducir
			   {
				   ordenReducir = true;
			   }
			   else if( !miEngine.editandoTexto && x >= miEngine.trValueX( rAncho( 0.840f ) ) && x < miEngine.trValueX( rAncho( 0.999f ) )
					&& y >= miEngine.trValueY( rAlto( 0.159f ) ) && y < miEngine.trValueY( rAlto( 0.259f) ) )			// Boton de rotacion izquierda
			   {
				   ordenRotIzq = true;
			   }
			   else if( !miEngine.editandoTexto && x >= miEngine.trValueX( rAncho( 0.840f ) ) && x < miEngine.trValueX( rAncho( 0.999f ) )
					&& y >= miEngine.trValueY( rAlto( 0.063f ) ) && y < miEngine.trValueY( rAlto( 0.163f) ) )		// Boton de rotacion derecha
			   {
				   ordenRotDer = true;
			   }
			   else if( !miEngine.editandoTexto && x >= miEngine.trValueX( rAncho( 0.000f ) ) && x < miEngine.trValueX( rAncho( 0.180f ) )
					&& y >= miEngine.trValueY( rAlto( 0.190f ) ) && y < miEngine.trValueY( rAlto( 0.290f) ) )		// Boton de texto
			   {
				   miEngine.muestraTeclado();
			   }
			   else if( !miEngine.editandoTexto && x >= miEngine.trValueX( rAncho( 0.000f ) ) && x < miEngine.trValueX( rAncho( 0.180f ) )
					&& y >= miEngine.trValueY( rAlto( 0.290f ) ) && y < miEngine.trValueY( rAlto( 0.390f) ) )		// Guardar y compartir
			   {
				   ordenGuardarImagen=true;
				   facebook=true;
			   }
			   else if( !miEngine.editandoTexto && x >= miEngine.trValueX( rAncho( 0.000f ) ) && x < miEngine.trValueX( rAncho( 0.180f ) )
					&& y >= miEngine.trValueY( rAlto( 0.390f ) ) && y < miEngine.trValueY( rAlto( 0.490f) ) )		// Guardar y abrir
			   {
				   ordenGuardarImagen=true;
				   facebook=false;
			   }
			   else if( y >= miEngine.trValueY( altoUI - desplazamientoMenu - 5 ) && y < miEngine.trValueY( altoUI ) )			// Existe un margen donde puedes usar el panel inferior aunque tambien pertenezca a la imagen grande
			   {
				   if (miEngine.editandoTexto) miEngine.ocultaTeclado();
				   arrastrandoPelo=true;
				   seleccionarPeloArrastre = true;
				   miEngine.mostrarAnuncio();
			   }
			   else if( y < miEngine.trValueY( altoUI - desplazamientoMenu - 10 ) )			
			   {
				   if (miEngine.editandoTexto) miEngine.ocultaTeclado();
				   arrastrandoFoto = true;
			   }
           }
		   else if( estadoJuego == EstadoJuegoCreditos )
           {
				// Any touch inside the UI area closes the credits.
				if( x >= miEngine.trValueX( 0 ) && x < miEngine.trValueX( anchoUI ) )
					if( y >= miEngine.trValueY( 0 ) && y < miEngine.trValueY( altoUI ) )
					{
						ordenCreditos = true;
					}
           }
		   return true;
	   }
	   else if( m  == MotionEvent.ACTION_MOVE )
	   {
		   if( arrastrandoFoto )
		   {
			   // Device-pixel deltas are converted to virtual units and clamped to 40 per event,
			   // so one jumpy event cannot move the photo far.
			   int xMov = x - ultimoArrastreX;
			   int yMov = y - ultimoArrastreY;
			   ultimoArrastreX = x;
			   ultimoArrastreY = y;
			   xMov = (int)(xMov / miEngine.ScaleGraphicsDevice);
			   yMov = (int)(yMov / miEngine.ScaleGraphicsDevice);
			   if( xMov > 40 ) xMov = 40;
			   if( xMov < -40 ) xMov = -40;
			   if( yMov > 40 ) yMov = 40;
			   if( yMov < -40 ) yMov = -40;
			   if( !gestureEscalando ) { fotoX += xMov; fotoY += yMov; }
			   if( fotoX < -400 ) fotoX = -400;
			   if( fotoX > 400 ) fotoX = 400;
			   if( fotoY < -400 ) fotoY = -400;
			   if( fotoY > 400 ) fotoY = 400;
		   }
		   else if( arrastrandoPelo )
		   {
			   int xMov = x - ultimoArrastreX;
			   ultimoArrastreX = x;
			   ultimoArrastreY = y;
			   xMov = (int)(xMov / miEngine.ScaleGraphicsDevice);
			   // Moving more than 12 units, or touching longer than 500 ms, turns the touch into a
			   // scroll instead of a tap.
			   if( Math.abs( xMov ) > 12 || miEngine.currentTime() - ultimoRatonDown > 500 ) seleccionarPeloArrastre = false;
			   listaPelosX = listaPelosX - xMov;
			   // Maximum scroll: with anchoUI 720 it is 16*230-720=2960; a list narrower than the
			   // screen gives 0.
			   int limite = totalPelos * AnchoElementoListaPelos - anchoUI;
			   if( limite < 0 ) limite = 0;
			   pintaflechaizq = true;
			   pintaflechader = true;
			   if( listaPelosX <= 0 ) { listaPelosX = 0; pintaflechaizq = false; }
			   if( listaPelosX >= limite ) { listaPelosX = limite; pintaflechader = false; }
		   }
		   return true;
	   }
	   return false;
   }
   /**
    * Consumes trackball events without acting on them.
    */
   public boolean onTrackball( MotionEvent event )
   {
	   event.getAction();
	   return true;
   }

}
