package fennoRex;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PMIDlet extends MIDlet
{
  public static SoundManager soundManager;
  public Runtime runtime = Runtime.getRuntime(); 

//ids de temas con sus respectivos sonidos BGM                      
private static final String[] trackNames = {"main", "about", "tema1", "tema2", "tema3","tema4", "finNivel", "gameOver"}; //indices 0, 1, 2, 3, 4, 5, 6, 7 
private static final String[] soundNames  = {"shoot"}; 
private static final boolean[] soundLoop  = {true, true, true, true, true, true, true, true, true, true}; //seria como "todos empiezan en loop ON en este caso" 


public int step = 0; 
public GameCanvas gameCanvas = null; 
public  MenuScreen menu =null; 
public GameScreen gameScreen = null; 

/* ################################ APIS Utiles para el juego */
public RecordStore saveData = null;  
public static final TextResource textResource =new TextResource("/fennoRex/dat/tx", false); 
private LoadingCanvas view=new LoadingCanvas(this);  
public static  Random random = new Random (); 

	/* ******************************* PROPIEDADES ***************************************/
public  static final boolean audioEnabled = SoundManager.enabled;
//------ Propiedades que se cargan y se guardan ------------------------------------------------/
private final static boolean[] audioFlags = {PMIDlet.audioEnabled, false, false};
/**
 * Each index describes one record in the store; keep it in step with recordTypes.
 */
public final static  byte[] recordCounts = {3, 1, 5, 3,    3, 3, 3, 3}; 
public static final byte[] recordTypes = {0, 1, 2, 1,    1, 1, 1, 1} ; 
//---------registro de datos importantes del juego ---------------------//
public static  boolean[] flags = {false, false, false};
public static  int[] scores = {0, 0, 0, 0, 0}; 							//puntajes 
public static  byte[][] scoreNames = {{0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}, {0,0,0}};
/* -----------------CHECK ID's en el RMS ---------------------------------------------*/
// (1) -> banderas de audio 
// (2) -> siempre habrá un solo registro 
// (3) -> puntajes, (4)...(8) -> un registro de 3 bytes por cada puntaje 

	
	//Ejecuta el siguiente paso de la carga y redibuja la pantalla de carga 	
  	public final void advanceStep()
       	{ 	  
		// variable 'step' empieza en 0 
  		switch(step)
		{ 
		// Cargar informacion encontrada en RMS (usando una clase util)
		case 0: 
				// Eight records, one per entry of recordCounts; defaults are written only when the
				// store was just created, and the flags are read back on every start.
				saveData = new RecordStore(recordCounts.length);    		
		        if (RecordStore.created) {
		        	initRecords();  
		        }
		        PMIDlet.flags = RecordStore.readBooleans(1, PMIDlet.flags.length); 
		        System.out.println("registro iniciado");   
		        break;      
		case 1: soundManager  = new SoundManager(trackNames, soundNames, PMIDlet.soundLoop, "/fennoRex/snd/");  
				break;
		case 2: gameCanvas = new GameCanvas(this);  
		        System.out.println("screen instanciado"); 
		        break;
		// instancias de pantallas 
		case 3: try { menu = new MenuScreen(this, false); }catch (RuntimeException e) { e.printStackTrace();}
			menu.init();  
			System.out.println("Menu instanciado"); 
			break; 
		case 4: gameScreen = new GameScreen(this); 
			System.out.println("Pantalla instanciado"); 
			break; 
		// termina la carga y muestra el juego 
		case 5: Display.getDisplay(this).setCurrent(gameCanvas); 
		
		       // Set after the canvas becomes current, when loading has finished.
		       gameCanvas.state = 0;   
		           // Dropping the loading canvas makes the repaint below stop for good.
		           view =null; 
		       break; 
		default:
		       break;
		}
		 
    		// Runs for every call, even past step 5, so later calls skip all cases and only bump
    		// the counter.
    		step++; 	
    		try{
    		 // Redraws the full 240x320 area after each step so loading progress shows.
    		 if(view!=null) view.repaint(0, 0, 240, 320); 
    		}catch (RuntimeException e) { e.printStackTrace();}
      }
   
   	// valores iniciales de los registros 
	private final void initRecords(){
	 	// Index i pairs recordTypes[i] with recordCounts[i], so both arrays must keep the same
	 	// length.
	 	for (byte i = 0; i < recordCounts.length; i++) RecordStore.createRecord(PMIDlet.recordTypes[i], PMIDlet.recordCounts[i]);
	 	
		RecordStore.saveFlags((byte)1, PMIDlet.audioFlags); 		
		RecordStore.saveBytes((byte) 2, new byte[]{0});
		// Default scores in descending order, stored together in record 3.
		int[] defaultScores={50000, 25000, 10000, 5000, 2500};  
		RecordStore.saveInts((byte)3, defaultScores);
		byte[] defaultName = {13, 10, 27}; 
		// With five scores, i from 0 to 4 fills records 4 to 8, one 3-byte entry per score.
		for(int i =0; i<defaultScores.length;i++)  {RecordStore.saveBytes((byte) (4+i), defaultName);
		}//end for 
	 }
	
	
	/*  ************ INICIA APP ****************************************************/
	public final void startApp()
	{
		//esto se activa 1 vez, cuando no se ha iniciado 
					if(Display.getDisplay(this).getCurrent()==null) 
									Display.getDisplay(this).setCurrent(view);
	      System.out.println ("inciando midlet"); 
	}
	public final void pauseApp(){}
	public final void destroyApp(boolean b){}

	/******************* termina la app*****************************/
	public final void exitApp(){destroyApp(true); notifyDestroyed();} 

}
