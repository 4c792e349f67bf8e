package racer;

import javax.microedition.midlet.MIDlet;

//////////////////////////////////////////////////////////////////////////////
// CORE CLASS
//////////////////////////////////////////////////////////////////////////////

public class
Core
	extends MIDlet
	implements Runnable
	{
	
	//////////////////////////////////////////////////////////////////////////
	// MEMBERS
	//////////////////////////////////////////////////////////////////////////	

	private Thread thread;
	private Game game;
	private BaseScreen screen;
			
	//////////////////////////////////////////////////////////////////////////
	// CONSTRUCTION AND DESTRUCTION
	//////////////////////////////////////////////////////////////////////////
			
	public Core()
		{
		// Collects before Game and the first screen are allocated.
		System.gc();
		
		// Initialise
		thread = null;
		game = new Game(this);
		screen = new TitleScreen2();
		
		// Clean up
		System.gc();
		}
	
	protected void
	startApp()
		{
		// Launch thread. On the first start run() shows the screen after init; showing it here too
		// would show it twice, and the emulator then hides it.
		if (thread != null)
			Game.display.setCurrent(screen);
		// Only one thread is ever created. startApp runs again after every resume, and this check
		// stops a second screen loop from starting.
		if (thread == null)
			{
			thread = new Thread(this);
			try
				{
				thread.start();
				}
			catch (Error e)
				{
				// If the thread cannot start, the MIDlet exits.
				notifyDestroyed();
				}
			}
		}
	
	protected void
	destroyApp
		(boolean unconditional)
		{
		// Terminate active screen
		if ((thread != null) && (screen != null))
			{
			// Ends the active screen's run loop. IntroScreen returns 7 here, which the loop turns
			// into an exit.
			screen.cancel();
			}
		}
	
	protected void
	pauseApp()
		{
		Game.display.setCurrent(null);
		}

	
	//////////////////////////////////////////////////////////////////////////
	// SCREEN MANAGEMENT
	//////////////////////////////////////////////////////////////////////////
			
	public void
	run()
		{
		int next;
		
		while(true)
			{
			// If no screen defined, bail out
			if (screen == null)
				{
				Game.display.setCurrent(null);
				notifyDestroyed();
				return;
				}
			
			// Start new screen
			screen.init();
			Game.display.setCurrent(screen);
			next = screen.run();
			
			// And set the screen it directed to start
			screen.release();
			// The old screen is dropped before collecting, so its memory is free before the next
			// screen is built.
			screen = null;
			System.gc();
			// Any code other than 1 to 6 leaves screen null, so the next pass exits the MIDlet.
			switch(next)
				{
				case 1: screen = new TitleScreen2(); break;
				case 2: screen = new LoadScreen(); break;
				case 3: screen = new GameScreen(); break;
				case 4: screen = new SetupScreen(); break;
				case 5: screen = new IntroScreen(); break;
				case 6: screen = new ResultScreen(); break;
				case 7: screen = null; break;
				}
			}
		}
	
	}
