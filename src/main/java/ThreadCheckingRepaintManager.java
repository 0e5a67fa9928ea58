import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Warns on System.err, with the stack trace, when a showing component is invalidated or repainted
 * off the event thread, then carries on as RepaintManager does. It never throws.
 */
class ThreadCheckingRepaintManager extends RepaintManager
{
	public synchronized void addInvalidComponent( JComponent component )
	{
		checkThread( component );
		super.addInvalidComponent( component );
	}

	public void addDirtyRegion( JComponent component, int x, int y, int w, int h )
	{
		checkThread( component );
		super.addDirtyRegion( component, x, y, w, h );
	}

	private void checkThread( JComponent component )
	{
		if ( !SwingUtilities.isEventDispatchThread() && component.isShowing() )
			new Exception( "WARNING: " + component.getClass().getName() + " changed off the event thread" ).printStackTrace();
	}
}
