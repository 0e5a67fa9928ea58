/*
 * Drives the whole application as a user would. Each test gets a fresh temporary home and two
 * directory trees, sets the model on the event thread, then builds DelDups2App. Helpers run code
 * on the event thread and return its result, poll a condition there, find components and modal
 * dialogs, and wait for the thread named "Search" and for pending events. The tests then check
 * searching, aborting, choosing directories, removing items, deleting with a log, and row tool
 * tips.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program as DelDups2App.main does, under a display, and presses its buttons.
 */
public class DelDups2AppTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DelDups2App app;
	private AppModel    model;
	private File        compareTo;
	private File        deleteFrom;

	@Before
	public void start() throws Exception
	{
		System.setProperty( "user.home", tmp.newFolder( "home" ).getPath() );

		// compare/a.txt and compare/b.txt have copies in delete/sub and delete/other; delete/c.txt
		// has the length of a.txt but not its contents
		compareTo  = tmp.newFolder( "compare" );
		// The lengths do the sorting: "alpha" and "alphb" are both 5 bytes but differ in content,
		// "bravo!" is 6, and "kept" (4) matches no length in compare, so only sub/a.txt and
		// other/b.txt are duplicates.
		deleteFrom = tmp.newFolder( "delete" );
		write( "compare/a.txt", "alpha" );
		write( "compare/b.txt", "bravo!" );
		write( "delete/sub/a.txt", "alpha" );
		write( "delete/other/b.txt", "bravo!" );
		write( "delete/other/keep.txt", "kept" );
		write( "delete/c.txt", "alphb" );

		// The model is changed on the event thread before the app exists; its bounds are what the
		// first test expects the window to open with.
		model = AppModel.getInstance();
		set( () -> {
			model.setDirectoryToCompare( compareTo.getPath() );
			model.setDirectoryToDeleteFrom( deleteFrom.getPath() );
			model.setBounds( new Rectangle( 10, 20, 640, 480 ) );
			model.setDeleteEmptyDirectories( true );
			model.setLogFile( "" );
		} );

		app = new DelDups2App();
	}

	@After
	public void close() throws Exception
	{
		// The window is disposed on the event thread after every test, so windows don't pile up
		// between tests.
		onEventThread( () -> { app.mainPanel.dispose(); return null; } );
	}

	private void write( String name, String text ) throws Exception
	{
		File file = file( name );
		// Creates intermediate directories such as delete/sub before the file is written.
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), text.getBytes() );
	}

	private static <T> T onEventThread( Callable<T> call ) throws Exception
	{
		// The list carries the result out of the lambda; invokeAndWait blocks until the call has
		// run, and an exception inside is wrapped so it reaches the test thread through
		// invokeAndWait.
		List<T> result = new ArrayList<T>();
		EventQueue.invokeAndWait( () -> {
			try { result.add( call.call() ); } catch( Exception e ) { throw new RuntimeException( e ); }
		} );
		return result.get( 0 );
	}

	/** Changes the model on the event thread, as the window's fields do. */
	private static void set( Runnable change ) throws Exception
	{
		EventQueue.invokeAndWait( change );
	}

	private static void waitFor( Callable<Boolean> condition ) throws Exception
	{
		// Polls up to 200 times with 50 ms sleeps, about 10 seconds, checking the condition on the
		// event thread; the final assert checks once more and fails the test if it is still false.
		for( int i=0; i < 200 && !onEventThread( condition ); i++ )
			Thread.sleep( 50 );
		assertTrue( onEventThread( condition ) );
	}

	/**
	 * Depth-first search in child order that checks each component itself before looking inside
	 * it; returns the first match, or null if none is found.
	 */
	private static <T extends Component> T find( Container container, Class<T> type )
	{
		for( Component c : container.getComponents() )
		{
			if ( type.isInstance( c ) )
				return type.cast( c );
			T inside = c instanceof Container ? find( (Container)c, type ) : null;
			if ( inside != null )
				return inside;
		}
		return null;
	}

	/** Presses the button later and waits for the modal dialog that it opens. */
	private static <T extends Component> T pressForDialog( JButton button, Class<T> type ) throws Exception
	{
		// invokeLater, not invokeAndWait, because the click opens a modal dialog and would block
		// until that dialog closed; the test thread meanwhile polls the showing JDialog windows
		// for the wanted component.
		EventQueue.invokeLater( button::doClick );
		List<T> found = new ArrayList<T>();
		waitFor( () -> {
			for( Window w : Window.getWindows() )
				if ( w instanceof javax.swing.JDialog && w.isShowing() && find( w, type ) != null )
					found.add( find( w, type ) );
			return !found.isEmpty();
		} );
		return found.get( 0 );
	}

	/** Presses Search, then waits for the search thread to end and the event queue to drain. */
	private void search() throws Exception
	{
		pressSearch();
		waitForSearch();
	}

	private void pressSearch() throws Exception
	{
		onEventThread( () -> { app.mainPanel.getSearchButton().doClick(); return null; } );
	}

	private void waitForSearch() throws Exception
	{
		// Joins every live thread named "Search" for up to 10 seconds each.
		for( Thread t : Thread.getAllStackTraces().keySet() )
			if ( "Search".equals( t.getName() ) )
				t.join( 10000 );
		// Each empty call returns only after the events queued ahead of it have run; the second
		// also lets events posted by those run.
		onEventThread( () -> null );
		onEventThread( () -> null );
	}

	/**
	 * Walks only the visible rows and keeps those whose MyFile has a compareFile, checking that
	 * each such row sits directly under the node for its own parent directory.
	 */
	private List<String> listedFiles() throws Exception
	{
		return onEventThread( () -> {
			List<String> files = new ArrayList<String>();
			JTree tree = app.mainPanel.getFileTree();
			for( int row=0; row < tree.getRowCount(); row++ )
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getPathForRow( row ).getLastPathComponent();
				MyFile file = (MyFile)node.getUserObject();
				if ( file.compareFile != null )
				{
					// each file hangs under its own directory
					assertEquals( file.getFile().getParent(), ( (MyFile)( (DefaultMutableTreeNode)node.getParent() ).getUserObject() ).getPath() );
					files.add( file.getPath() );
				}
			}
			return files;
		} );
	}

	/**
	 * Option 0 confirms and 1 cancels, as the tests use them; setting the pane's value closes its
	 * dialog, and the test waits for it to vanish and drains the queue.
	 */
	private void delete( int option ) throws Exception
	{
		JOptionPane pane = pressForDialog( app.mainPanel.getDeleteButton(), JOptionPane.class );
		onEventThread( () -> { pane.setValue( pane.getOptions()[ option ] ); return null; } );
		waitFor( () -> !pane.isShowing() );
		onEventThread( () -> null );
	}

	private File file( String name )
	{
		return new File( tmp.getRoot(), name );
	}

	@Test
	public void startOpensTheWindowWithTheKeptBounds() throws Exception
	{
		waitFor( () -> app.mainPanel.isShowing() && app.mainPanel.getBounds().equals( new Rectangle( 10, 20, 640, 480 ) ) );
	}

	@Test
	public void chooseCompareToDirectory() throws Exception
	{
		File chosen = tmp.newFolder( "chosen" );
		// Approving the selection closes the chooser; the model then holds the path, and the first
		// text field found, the compare-to field, shows it.
		JFileChooser chooser = pressForDialog( app.mainPanel.getChooseDirToCompareButton(), JFileChooser.class );
		onEventThread( () -> { chooser.setSelectedFile( chosen ); chooser.approveSelection(); return null; } );

		waitFor( () -> chosen.getPath().equals( model.getDirectoryToCompare() ) );
		assertEquals( chosen.getPath(), onEventThread( () -> find( app.mainPanel, JTextField.class ).getText() ) );
	}

	@Test
	public void chooseDeleteFromDirectoryOpensAtTheNearestExistingParent() throws Exception
	{
		set( () -> model.setDirectoryToDeleteFrom( new File( deleteFrom, "gone" + File.separator + "deeper" ).getPath() ) );
		// The delete-from path does not exist two levels down, so the chooser opens at deleteFrom,
		// the nearest existing parent.
		JFileChooser chooser = pressForDialog( app.mainPanel.getChooseDirToDeleteFromButton(), JFileChooser.class );
		assertEquals( deleteFrom, onEventThread( () -> chooser.getCurrentDirectory() ) );

		File chosen = file( "delete/sub" );
		onEventThread( () -> { chooser.setSelectedFile( chosen ); chooser.approveSelection(); return null; } );
		waitFor( () -> chosen.getPath().equals( model.getDirectoryToDeleteFrom() ) );
	}

	@Test
	public void searchListsTheDuplicatesUnderTheirDirectories() throws Exception
	{
		// c.txt has the length of a.txt but other bytes, and keep.txt matches no length, so
		// exactly two files are listed.
		search();

		assertEquals( "Duplicates Found: 2", model.getStatus() );
		List<String> files = listedFiles();
		assertEquals( 2, files.size() );
		assertTrue( files.contains( file( "delete/sub/a.txt" ).getPath() ) );
		assertTrue( files.contains( file( "delete/other/b.txt" ).getPath() ) );
	}

	@Test
	public void searchRefusesBadDirectories() throws Exception
	{
		set( () -> model.setDirectoryToCompare( new File( compareTo, "missing" ).getPath() ) );
		// A compare directory that does not exist is refused before any tree is shown.
		search();
		assertEquals( "ERROR: Invalid 'compare to' directory", model.getStatus() );

		// delete/sub/a.txt would match itself
		set( () -> model.setDirectoryToCompare( file( "delete/sub" ).getPath() ) );
		search();
		assertEquals( "ERROR: 'Compare to' and 'delete from' directories are identical or nested", model.getStatus() );
		assertTrue( listedFiles().isEmpty() );
	}

	@Test
	public void abortStopsTheSearch() throws Exception
	{
		// while this test holds the buffers' lock, the search thread waits for one to compare: abort there
		JButton abort = app.mainPanel.getAbortButton();
		// Abort is clicked while the search thread is held, and the lock is released only
		// afterwards, so the search cannot finish first; it must then end as ABORTED with an empty
		// tree, Search enabled and Abort disabled.
		synchronized( Buffer.class )
		{
			pressSearch();
			waitFor( () -> "Searching for duplicates...".equals( model.getStatus() ) );
			onEventThread( () -> { abort.doClick(); return null; } );
		}
		waitForSearch();

		assertEquals( "ABORTED", model.getStatus() );
		assertTrue( listedFiles().isEmpty() );
		assertTrue( onEventThread( () -> app.mainPanel.getSearchButton().isEnabled() ) );
		assertFalse( onEventThread( () -> abort.isEnabled() ) );
	}

	@Test
	public void removedItemIsNotDeleted() throws Exception
	{
		search();
		// Selects the row shown as b.txt and clicks the popup's first item directly, which leaves
		// one listed file; a confirmed delete then removes only a.txt.
		onEventThread( () -> {
			JTree tree = app.mainPanel.getFileTree();
			for( int row=0; row < tree.getRowCount(); row++ )
				if ( tree.getPathForRow( row ).getLastPathComponent().toString().equals( "b.txt" ) )
					tree.setSelectionRow( row );
			( (JMenuItem)app.popup.getComponent( 0 ) ).doClick();
			return null;
		} );
		assertEquals( 1, listedFiles().size() );

		delete( 0 );
		assertTrue( file( "delete/other/b.txt" ).exists() );
		assertFalse( file( "delete/sub/a.txt" ).exists() );
	}

	@Test
	public void deleteRemovesTheListedFilesAndEmptyDirectories() throws Exception
	{
		set( () -> model.setLogFile( tmp.getRoot().getPath() + File.separator + "${user.name}.log" ) );
		// The log path contains ${user.name}, and the log is read back from the file named by that
		// system property, so the placeholder is replaced with the user's name.
		search();
		delete( 0 );

		assertFalse( file( "delete/sub/a.txt" ).exists() );
		assertFalse( file( "delete/other/b.txt" ).exists() );
		assertFalse( file( "delete/sub" ).exists() );
		assertTrue( file( "delete/other/keep.txt" ).exists() );
		assertTrue( file( "delete/c.txt" ).exists() );
		// Three counts the two files plus delete/sub, emptied by the delete; delete/other still
		// holds keep.txt and is logged as skipped.
		assertEquals( "Deleted: 3", model.getStatus() );

		String log = new String( Files.readAllBytes( file( System.getProperty( "user.name" ) + ".log" ).toPath() ) );
		assertTrue( log.contains( "DELETING FILE " + file( "delete/sub/a.txt" ).getPath() ) );
		assertTrue( log.contains( "DELETING DIR  " + file( "delete/sub" ).getPath() ) );
		assertTrue( log.contains( "SKIP     DIR  " + file( "delete/other" ).getPath() ) );
	}

	@Test
	public void cancelDeletesNothingAndEmptyDirectoriesStayUnlessChecked() throws Exception
	{
		set( () -> model.setDeleteEmptyDirectories( false ) );
		search();

		// Cancelling deletes nothing and leaves both files listed; confirming then deletes two
		// files, and delete/sub stays because empty-directory deletion is off.
		delete( 1 );
		assertTrue( file( "delete/sub/a.txt" ).exists() );
		assertEquals( 2, listedFiles().size() );

		delete( 0 );
		assertFalse( file( "delete/sub/a.txt" ).exists() );
		assertTrue( file( "delete/sub" ).exists() );
		assertEquals( "Deleted: 2", model.getStatus() );
	}

	@Test
	public void rowsShowWhatTheyDuplicate() throws Exception
	{
		search();
		// Calls getToolTipText directly with a synthetic move event 2 pixels inside each row's
		// bounds, so one tip per visible row is collected without hovering.
		List<String> tips = onEventThread( () -> {
			List<String> found = new ArrayList<String>();
			JTree tree = app.mainPanel.getFileTree();
			for( int row=0; row < tree.getRowCount(); row++ )
			{
				Rectangle r = tree.getRowBounds( row );
				found.add( tree.getToolTipText( new MouseEvent( tree, MouseEvent.MOUSE_MOVED, 0, 0, r.x + 2, r.y + 2, 0, false ) ) );
			}
			return found;
		} );

		assertTrue( tips.contains( "dup of: " + new File( compareTo, "a.txt" ).getPath() ) );
		assertTrue( tips.contains( "(directory)" ) );
	}
}
