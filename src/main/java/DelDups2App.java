/*
 * Finds files in a 'delete from' directory tree whose bytes equal a file in a 'compare to' tree,
 * shows them in a tree view and deletes them on request. The constructor wires the panel's buttons
 * to inner actions. SearchAction checks the two directories and starts SearchThread, which lists
 * both trees, sorts them by length, tests same-length pairs with FileUtils and builds a
 * FileTreeModel on the event thread. DeleteAction then walks that tree children first, logging
 * each step. The actions share setState and the volatile abortFlag, which the search thread polls
 * between steps.
 */
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.RepaintManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DelDups2App
{
	/**
	 * States passed to setState, which uses them to choose which of the Search, Abort and Delete
	 * buttons are enabled. STATE_BEGIN_DELETE and STATE_DELETING get the same handling as
	 * STATE_DONE_DELETE.
	 */
	public static final int STATE_ABORT  = -1;
	public static final int STATE_START  = 0;

	public static final int STATE_BEGIN_SEARCH  = 1;
	public static final int STATE_SEARCHING     = 2;
	public static final int STATE_DONE_SEARCH   = 3;

	public static final int STATE_BEGIN_DELETE = 4;
	public static final int STATE_DELETING     = 5;
	public static final int STATE_DONE_DELETE  = 6;


	DelDups2 mainPanel;
	/**
	 * Written by AbortAction on the event thread and read by the search thread. It is volatile so
	 * the search thread sees the write without locking.
	 */
	volatile boolean abortFlag = false;

	JPopupMenu popup;


	/**
	 * Shared by all the actions: directories, filter, options, log file path, window bounds and
	 * status text are read from and written to it.
	 */
	AppModel appModel = AppModel.getInstance();
	AppPresentationModel appPresentationModel = new AppPresentationModel( appModel );

	/**
	 * An exception thrown while building the window is printed to standard output rather than
	 * propagated.
	 */
	public static void main( String[] args )
	{
		try
		{
			new DelDups2App();
		}
		catch( Exception e )
		{
			System.out.println(e);
		}
	}




	/**
	 * Saved bounds are applied only when the model has some; otherwise the panel keeps its own
	 * size and position. The start state is queued before the window is shown.
	 */
	public DelDups2App()
		throws Exception
	{
	    mainPanel = new DelDups2( appPresentationModel );

	    Rectangle bounds;

	    if ( ( bounds = appModel.getBounds() ) != null )
	    	mainPanel.setBounds( bounds );

	    // setAction makes each button take its text and icon from the action, so the labels come
	    // from the action constructors.
	    mainPanel.getChooseDirToCompareButton().  setAction(   new ChooseDirToCompareAction() );
	    mainPanel.getChooseDirToDeleteFromButton().setAction( new ChooseDirToDeleteFromAction() );
	    mainPanel.getSearchButton().setAction(   new SearchAction() );
	    mainPanel.getAbortButton().setAction(    new AbortAction() );
	    mainPanel.getDeleteButton().setAction(   new DeleteAction() );

	    mainPanel.getFileTree().addMouseListener( new TreeMouseListener() );

	    popup = new JPopupMenu();
	    popup.add( new PopupRemoveItemsAction() );
	    // TreeMouseListener adds the clicked row to an empty selection, so the popup's remove
	    // action has a row to act on.
	    mainPanel.getFileTree().setComponentPopupMenu( popup );

	    setState( STATE_START );



	    RepaintManager.setCurrentManager( new ThreadCheckingRepaintManager() );


	    mainPanel.setVisible( true );
	}


	/**
	 * All changes run later on the event thread through invokeLater, so the search thread may call
	 * this. They are applied after events queued earlier. For example, STATE_DONE_SEARCH enables
	 * Delete and Search and disables Abort. A value not listed falls to the empty default and
	 * changes nothing.
	 */
	public void setState( final int state )
	{
		EventQueue.invokeLater( new Runnable()
			{
				public void run()
				{
					switch( state )
					{
						// Unlike STATE_START, abort also switches the progress bar out of
						// indeterminate mode, because the search may have been stopped
						// mid-listing.
						case STATE_ABORT:
							mainPanel.getSearchButton().setEnabled( true );
							mainPanel.getAbortButton().setEnabled(  false );
							mainPanel.getDeleteButton().setEnabled( false );
							mainPanel.setProgressBarIndeterminate( false );
							mainPanel.setProgressBarValue( 0 );
							break;

						case STATE_START:
							mainPanel.getSearchButton().setEnabled( true );
							mainPanel.getAbortButton().setEnabled(  false );
							mainPanel.getDeleteButton().setEnabled( false );
							mainPanel.setProgressBarValue( 0 );
							break;

						case STATE_BEGIN_SEARCH:
							// Clears any earlier abort for the new search. SearchAction also
							// clears it before the thread starts.
							abortFlag = false;

							mainPanel.getSearchButton().setEnabled( false );
							mainPanel.getAbortButton().setEnabled(  true );
							mainPanel.getDeleteButton().setEnabled( false );
							break;

						case STATE_SEARCHING:
						case STATE_DONE_SEARCH:
							mainPanel.getSearchButton().setEnabled( true );
							mainPanel.getAbortButton().setEnabled(  false );
							mainPanel.getDeleteButton().setEnabled( true );
							break;

						case STATE_BEGIN_DELETE:
						case STATE_DELETING:
						case STATE_DONE_DELETE:
							mainPanel.getSearchButton().setEnabled( true );
							mainPanel.getAbortButton().setEnabled(  false );
							mainPanel.getDeleteButton().setEnabled( false );
							mainPanel.setProgressBarValue( 0 );
							break;

						default:
					}
				}
			});
	}

	/**
	 * Removes the selected nodes from the result tree only; the files on disk stay. Because
	 * DeleteAction walks the tree, removed entries are excluded from the next Delete.
	 */
	private class PopupRemoveItemsAction extends AbstractAction
	{
		public PopupRemoveItemsAction()
		{
			super( "remove item(s)" );
		}


		public void actionPerformed( ActionEvent event )
		{
			popup.setVisible( false );

	  	JTree    fileTree     = mainPanel.getFileTree();
	    TreePath[] selectionPaths = fileTree.getSelectionPaths();

	    if ( selectionPaths != null )
	    {
	    	FileTreeModel model = (FileTreeModel)fileTree.getModel();

	    	for( TreePath path : selectionPaths )
	    	{
	    		DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();

	    		DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();

	    		// The index has to be read before removeFromParent, because afterwards the node
	    		// has no parent. nodesWereRemoved needs its old position.
	    		int index = model.getIndexOfChild( parentNode, node );

	    		node.removeFromParent();

	    		// Removing a DefaultMutableTreeNode does not notify the tree's listeners; this
	    		// call makes the JTree redraw.
	    		model.nodesWereRemoved( parentNode, new int[]{ index }, new DefaultMutableTreeNode[]{node} );
	    	}
	    }
		}
	}




	private class TreeMouseListener extends MouseAdapter
	{
    public void mousePressed( MouseEvent event )
    {
      // Only a single right-button press is handled. A double click or another button leaves the
      // selection alone.
      if ( ( event.getButton() == MouseEvent.BUTTON3 ) && ( event.getClickCount() == 1 ) )
      {
      	// if mouse button RIGHT is pressed and nothing is selected yet,
      	// add the row under the mouse click to the selection set
    	  JTree    fileTree     = mainPanel.getFileTree();
  	    TreePath[] selectionPaths = fileTree.getSelectionPaths();

  	    // If rows are already selected the click leaves them unchanged, and the popup acts on that
  	    // earlier selection.
  	    if ( ( selectionPaths == null ) || ( selectionPaths.length == 0 ) )
  	  	  fileTree.addSelectionRow( fileTree.getRowForLocation( event.getX(), event.getY() ) );
	    }
    }
	}


	/**
	 * After confirmation, deletes every file in the result tree, plus directories emptied along
	 * the way if the model option is set. It counts successes in deleted, which is reset at the
	 * start of each run.
	 */
	private class DeleteAction extends AbstractAction
	{
		int deleted;

		public DeleteAction()
		{
			super( "!! Delete !!" );
		}

		public void actionPerformed( ActionEvent event )
		{
		    deleted = 0;
			DefaultMutableTreeNode root = (DefaultMutableTreeNode)mainPanel.getFileTree().getModel().getRoot();

			String[] buttons = { "OK", "CANCEL" };
			int      option  = JOptionPane.showOptionDialog( mainPanel, "You are about to permanetly delete the files shown in the tree.\nProceed?",
				                                             "WARNING:",
			                                                 JOptionPane.DEFAULT_OPTION,
			                                                 JOptionPane.WARNING_MESSAGE,
			                                                 null, buttons, buttons[0] );

			// Index 0 is the OK button. CANCEL, or closing the dialog (-1), skips all deletion.
			if ( option == 0 )
			{
				PrintStream ps     = null;
				String      logFile = appModel.getLogFile();

				// if filepath has ${} in it, assume
				// it is a reference to a system property


				int start = logFile.indexOf( "${" );

				// Only the first "${name}" is replaced, and the text around it stays. For example,
				// "${user.home}\dups.log" becomes the home directory plus "\dups.log". An unset
				// property becomes the text "null".
				if ( start != -1 )
				{
					// Without a closing brace the path is used unchanged.
					int end = logFile.indexOf( "}", start );

					if ( end != -1 )
					{
					String propertyName = logFile.substring( start+2, end );
						logFile = logFile.substring( 0, start ) + System.getProperty( propertyName ) + logFile.substring( end+1 );
					}

				}

				try
				{
					// If the path is empty, or the file cannot be opened, ps stays null and the
					// log goes to standard output.
					if ( ( logFile != null ) && ( logFile.length() > 0 ) )
					{
						File             file   = new File( logFile );
						// FileOutputStream replaces any existing log with this run's output.
						FileOutputStream stream = new FileOutputStream( file );
						ps = new PrintStream( stream );
					}
				}
				catch( Exception e )
				{
				}

				if ( ps == null )
					ps = System.out;


				// The 'delete from' path length is the floor. For "C:\Dups" (7 characters),
				// neither that node nor the drive node FileTreeModel builds above it is ever
				// deleted, while "C:\Dups\sub" can be.
				delete( ps, root, appModel.getDirectoryToDeleteFrom().length() );

				appModel.setStatus( "Deleted: " + deleted );

				// Only a stream opened here is closed; standard output stays open.
				if ( ps != System.out )
					ps.close();

				// Clearing the model empties the view, since its nodes may now name files that no
				// longer exist.
				mainPanel.getFileTree().setModel( null );

				setState( STATE_DONE_DELETE );
			}
		}


		/**
		 * Post-order walk: children are handled before their node, so a directory is checked for
		 * emptiness only after its duplicates have been deleted. For example, under "D\sub\a.txt",
		 * a.txt goes first, then sub is removed if it now lists nothing and the option is on.
		 */
		private void delete( PrintStream ps, DefaultMutableTreeNode node, int rootPathLength )
		{
		    if ( node == null )
		      return;


		  	Enumeration branches = node.children();
		    if ( branches != null )
		    {
		      while( branches.hasMoreElements() )
		    	  delete( ps, (DefaultMutableTreeNode)branches.nextElement(), rootPathLength );
		    }

		    // Every node FileTreeModel builds holds a MyFile; directory nodes have a null compare
		    // file.
		    MyFile myFile = (MyFile)node.getUserObject();

		    File file = myFile.getFile();

		    String path = file.getPath();

		    int pathLen = path.length();

		    // never touch the 'delete from' directory itself or anything above it
		    if ( pathLen <= rootPathLength )
		    	return;


		    // delete the duplicate file
		    if ( file.isFile() )
		    {
		    	ps.println( "DELETING FILE " + path );

			    // A failed delete is logged and not counted, and the walk continues.
			    if ( file.delete() == false )
			    	ps.println( "DELETE FAILED FILE " + path );
			    else
			    	deleted++;

		    }

		    // remove the directory if no files/directories
		    // exists within it (after all of ITS children
		    // have been deleted), and if user wants it
		    else if ( file.isDirectory() )
		    {
		        // A null listing is treated as empty; file.delete then decides whether the
		        // directory goes.
		        String[] list = file.list();

		        if ( ( ( list == null ) || ( list.length == 0 ) ) && appModel.isDeleteEmptyDirectories() )
		        {
		        	ps.println( "DELETING DIR  " + path );

				    if ( file.delete() == false )
				    	ps.println( "DELETE FAILED DIR  " + path );
				    else
				    	deleted++;
		        }
		        else
		        	ps.println( "SKIP     DIR  " + path );
		    }
		}
	}

	/**
	 * Opens the folder chooser at the saved 'delete from' directory, or at its nearest existing
	 * ancestor. Example: "C:\a\missing\b", with only "C:\a" present, opens at "C:\a".
	 */
	private class ChooseDirToDeleteFromAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;

		public ChooseDirToDeleteFromAction()
		{
			super( "", mainPanel.getMagnifyingGlassIcon() );
		}


		public void actionPerformed( ActionEvent event )
		{
		    String sDir = appModel.getDirectoryToDeleteFrom();
		    File   dir  = new File( sDir );

		    // walk up to the nearest existing parent directory
		    while( ( dir.exists() == false ) && ( ( sDir.indexOf( File.separatorChar ) ) != -1 ) )
		    {
		    	// Only platform separators are stripped. A path with none left goes to the
		    	// chooser unchanged.
		    	sDir = sDir.substring( 0, sDir.lastIndexOf( File.separatorChar ) );
		        dir = new File( sDir );
		    }

			JFileChooser fc = new JFileChooser( sDir );
		    fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );

		    // Cancelling the chooser leaves the saved directory unchanged.
		    if ( fc.showOpenDialog( mainPanel ) == JFileChooser.APPROVE_OPTION )
		    {
		        sDir = fc.getSelectedFile().getPath();
		        appModel.setDirectoryToDeleteFrom( sDir );
		    }
		}
	}

	private class SearchAction extends AbstractAction
	{
		public SearchAction()
		{
			super( "Search" );
		}

		public void actionPerformed( ActionEvent event )
		{
			// The bounds are stored and AppModel.save is called before any check, so this happens
			// even when validation fails.
			appModel.setBounds( mainPanel.getBounds() );

			AppModel.save();

			abortFlag = false;

			// Each failed check sets it false, and the last failure's message is the one shown.
			boolean valid = true;

		    // Filled and sorted by SearchThread; created empty for each search.
		    ArrayList<File> compareList    = new ArrayList<File>();
		    ArrayList<File> deleteFromList = new ArrayList<File>();


		    File toDir = new File( appModel.getDirectoryToCompare() );

		    if ( ( toDir.exists() == false ) || ( toDir.isDirectory() == false ) )
		    {
		        appModel.setStatus( "ERROR: Invalid 'compare to' directory" );
		        valid = false;
		    }

		    File fromDir = new File( appModel.getDirectoryToDeleteFrom() );

		    if ( ( fromDir.exists() == false ) || ( fromDir.isDirectory() == false ) )
		    {
		        appModel.setStatus( "ERROR: Invalid 'delete from' directory" );
		        valid = false;
		    }


		    // Compared ignoring case, so "C:\Data" and "c:\data" count as the same directory. A tree
		    // inside the other would match its files with themselves, so that is refused too.
		    File toLower   = new File( toDir.getAbsolutePath().toLowerCase() );
		    File fromLower = new File( fromDir.getAbsolutePath().toLowerCase() );

		    // Path.startsWith compares whole name elements, so "c:\data2" does not count as inside
		    // "c:\data".
		    if (    toLower.toPath().startsWith( fromLower.toPath() )
		    	 || fromLower.toPath().startsWith( toLower.toPath() ) )
		    {
		        appModel.setStatus( "ERROR: 'Compare to' and 'delete from' directories are identical or nested" );
		        valid = false;
		    }


		    if ( valid )
		    {
		  // An empty filter leaves the pattern null, which isFilterMatch treats as matching every
		  // name. In wildcard mode the text goes through wildCardToRegex; otherwise it is compiled
		  // as a regex exactly as typed. A malformed regex throws from Pattern.compile here, and
		  // no thread starts.
		  Pattern filterRegExpr = null;
		  String filter = appModel.getFilterPattern();

		  if (    ( filter  != null  )
		  	   && ( filter.length() > 0 )
		  	 )
		  	filterRegExpr = ( AppModel.WILDCARD.equals( appModel.getWildCardCode() )
		  			? Pattern.compile( FileUtils.wildCardToRegex( filter ) )
		  			: Pattern.compile(                            filter ) );

	    // The number of trailing path elements that must agree; 0 turns the check off (see
	    // FileUtils.isPathMatch).
	    int matchDepth = appModel.getMatchPathIndex();

				Thread thread = new SearchThread( toDir, compareList,
				                                  fromDir, deleteFromList,
				                                  matchDepth,
				                                  filterRegExpr );
				// As a daemon thread the search does not keep the JVM alive after the window
				// closes.
				thread.setDaemon( true );
				thread.setName( "Search" );
				thread.start();
		    }
		}


		/**
		 * Does the search work off the event thread and delivers deleteList to the tree through
		 * invokeLater once it is no longer being added to.
		 */
		private class SearchThread extends Thread
		{
		  File                  dirToCompare;
		  ArrayList<File>       compareList;
		  File                  dirToDeleteFrom;
		  ArrayList<File>       deleteFromList;
		  ArrayList<MyFile>     deleteList = new ArrayList<MyFile>();
		  int                   matchPath;
		  Pattern               regex;

		  public SearchThread( File             toDir,         ArrayList<File> compareList,
				               File             fromDir,       ArrayList<File> deleteFromList,
				                                               int matchPath,
				                                               Pattern regex )
		  {
		    this.dirToCompare    = toDir;
		    this.compareList     = compareList;
		    this.dirToDeleteFrom = fromDir;
		    this.deleteFromList  = deleteFromList;
		    this.matchPath       = matchPath;
		    this.regex           = regex;
		  }

		  /**
		   * Returns at the first check that finds abortFlag set, leaving the tree as it was;
		   * AbortAction has already set the abort state and status.
		   */
		  public synchronized void run()
		  {
		        setState( STATE_BEGIN_SEARCH );

		        FileLengthComparator fileLengthComparator = new FileLengthComparator();

		        mainPanel.setProgressBarIndeterminate( true );

                appModel.setStatus( "Creating list of 'compare to' files..." );
		        makeList( dirToCompare, compareList );
		        if ( abortFlag ) { return; }

		        appModel.setStatus( "Sorting list of 'compare to' files..." );
		        Collections.sort( compareList, fileLengthComparator );
		        if ( abortFlag ) { return; }

		        appModel.setStatus( "Creating list of 'delete from' files..." );
		        makeList( dirToDeleteFrom, deleteFromList );
		        if ( abortFlag ) { return; }

		        appModel.setStatus( "Sorting list of 'delete from' files..." );
		        Collections.sort( deleteFromList, fileLengthComparator );
		        if ( abortFlag ) { return; }

		        mainPanel.setProgressBarIndeterminate( false );
		        appModel.setStatus( "Searching for duplicates..." );

	            // The maximum is size minus one because progress values start at 0. For example, 5
	            // files give the values 0 to 4.
	            EventQueue.invokeLater( () -> mainPanel.getProgressBar().setMaximum( deleteFromList.size() - 1 ) );

		        int   index = 0;
		        int   jndex = 0;
		        File  file  = null;

				// both lists are sorted by length, so the search for each file
				// starts at the last 'compare to' file that was shorter
				for( File newFile : deleteFromList )
				{
				    if ( abortFlag ) { return; }

				    mainPanel.setProgressBarValue( index++ );

        	     	// Example: compare lengths [10,20,20,30], delete-from file of length 20. At 10
        	     	// it is shorter, so jndex becomes 0. Both 20s are tested, and at 30 the loop
        	     	// breaks. A later file of length 30 starts at 0, moves jndex to 2 and tests
        	     	// the 30.
        	     	for( int kndex = jndex; kndex < compareList.size(); kndex++ )
		        	{
				    	if ( abortFlag ) { return; }

				    	file = compareList.get(kndex);

		                // Only equal-length pairs reach the checks. The name and path checks come
		                // before isDuplicate, which reads both files.
		                if ( newFile.length() == file.length() )
		                {
		                	if ( FileUtils.isFilterMatch( newFile, file, regex ) &&
		                		 FileUtils.isPathMatch( newFile, file, matchPath ) &&
		                		 FileUtils.isDuplicate( newFile, file ) &&
		                		 FileUtils.isNonZero( newFile, appModel.isMatchZeroLengthFiles() )
		                	   )
		                	{
		                		deleteList.add( new MyFile( newFile, file ) );
		                		// Only the first matching 'compare to' file is recorded for each
		                		// 'delete from' file.
		                		break;
		                	}
		                }
		                else if ( newFile.length() < file.length() )
		                	break;
		                else
		                	jndex = kndex;
		        	}
		        }

		        if ( abortFlag ) { return; }

		        appModel.setStatus( "Sorting list of 'duplicate' files..." );

		        // Sorting by lowercased path makes the tree add nodes in path order.
		        Collections.sort( deleteList, new MyFilePathComparator() );

		        if ( abortFlag ) { return; }

		        // The tree is built on the event thread. getRowCount grows as rows expand, so the
		        // loop also reaches rows that become visible during it.
		        EventQueue.invokeLater( new Runnable()
		                {
		                    public void run()
		                    {
		                   		FileTreeModel model = new FileTreeModel();

		                   		JTree fileTree = mainPanel.getFileTree();
		                   		fileTree.setModel( model );

		                   		for( MyFile file : deleteList )
		                   			model.add( file );

		                   		for( int rowIndex=0; rowIndex < fileTree.getRowCount(); rowIndex++ )
		                   			fileTree.expandRow( rowIndex );
		                    }
		                }
		            );

		        appModel.setStatus( "Duplicates Found: " + deleteList.size() );

		        // This setState is queued after the tree-building runnable, so the buttons change
		        // only after the tree exists.
		        setState( STATE_DONE_SEARCH );
		  }


		  /**
		   * Depth-first: files are added and subdirectories recursed into. A directory that
		   * listFiles cannot read gives null and adds nothing. An abort returns only from the
		   * current level; the caller's loop sees the flag at its next entry.
		   */
		  private void makeList( File dir, ArrayList<File> resultsList )
		  {
		      File[] files = dir.listFiles();

		      if ( ( files != null ) && ( files.length > 0 ) )
		          for( File file : files )
		          {
				    	if ( abortFlag ) { return; }

		              if ( file.exists() )
		              {
		                  if ( file.isFile() )
		                      resultsList.add( file );
		                  else if ( file.isDirectory() )
		                          makeList( file, resultsList );
		              }
		          }
		  }



		}

	}

	/**
	 * Opens the folder chooser at the saved 'compare to' directory and stores the chosen folder's
	 * path; cancelling changes nothing.
	 */
	private class ChooseDirToCompareAction extends AbstractAction
	{
		public ChooseDirToCompareAction()
		{
			super( "", mainPanel.getMagnifyingGlassIcon() );
		}


		public void actionPerformed( ActionEvent event )
		{
			JFileChooser fc = new JFileChooser( appModel.getDirectoryToCompare() );
	        fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );

	        if ( fc.showOpenDialog( mainPanel ) == JFileChooser.APPROVE_OPTION )
	        {
		        String sDir = fc.getSelectedFile().getPath();
		        appModel.setDirectoryToCompare( sDir );
	        }
		}
	}

	private class AbortAction extends AbstractAction
	{
		public AbortAction()
		{
			super( "Abort" );
		}


		/**
		 * The search thread stops at its next check of the flag, not at once.
		 */
		public void actionPerformed( ActionEvent event )
		{
			abortFlag = true;
			setState( STATE_ABORT );
			appModel.setStatus( "ABORTED" );
		}
	}


}
