/*
 * Builds the program's main Swing window: a grid form of fields bound to the presentation model
 * across the top, a scrolling tree of found files in the middle, and a status label, progress bar
 * and three buttons along the bottom. The constructor lays the form out through repeated addRow
 * calls, which share the rows counter so each call fills the next grid row. The buttons, tree and
 * progress bar are handed out through getters so another class can wire their behaviour. The two
 * progress-bar setters queue their change on the event thread and return at once.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import com.jgoodies.binding.adapter.BasicComponentFactory;

/**
 * Main window. Every field is bound to its AppModel property through the presentation model;
 * DelDups2App sets the buttons' actions.
 */
public class DelDups2 extends JFrame
{
	private final JButton      chooseDirToCompareButton    = new JButton();
	private final JButton      chooseDirToDeleteFromButton = new JButton();
	private final JButton      searchButton                = new JButton();
	private final JButton      abortButton                 = new JButton();
	private final JButton      deleteButton                = new JButton();
	private final JProgressBar progressBar                 = new JProgressBar();
	private final Icon         magnifyingGlassIcon         = new ImageIcon( DelDups2.class.getResource( "/magnifyingGlass.png" ) );
	/**
	 * Next GridBag row index for addRow; it starts at 0, so the first row lands at gridy 0 and the
	 * sixth at gridy 5.
	 */
	private int                rows;

	/**
	 * Starts with an empty FileTreeModel. Each row's tool tip is its MyFile's.
	 */
	private final JTree fileTree = new JTree( new FileTreeModel() )
	{
		// Returns null when the pointer is not over a row, so no tip is shown; otherwise the row's
		// node must be a DefaultMutableTreeNode holding a MyFile, or the casts throw.
		public String getToolTipText( MouseEvent event )
		{
			TreePath path = getPathForLocation( event.getX(), event.getY() );

			if ( path == null )
				return null;

			return ( (MyFile)( (DefaultMutableTreeNode)path.getLastPathComponent() ).getUserObject() ).getToolTip();
		}
	};

	public DelDups2( AppPresentationModel model )
	{
		super( "DelDups2" );
		// Closing the window ends the whole program, not just the frame.
		setDefaultCloseOperation( EXIT_ON_CLOSE );

		// Zero gaps let the check boxes sit flush in the field column of their grid row.
		JPanel checkBoxes = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
		checkBoxes.add( BasicComponentFactory.createCheckBox( model.getModel( AppModel.PROPERTYNAME_DELETEEMPTYDIRECTORIES ), "delete empty directories" ) );
		checkBoxes.add( BasicComponentFactory.createCheckBox( model.getModel( AppModel.PROPERTYNAME_MATCHZEROLENGTHFILES ), "match zero length files" ) );

		// Text fields commit on every key, so Search always reads what is typed.
		JPanel form = new JPanel( new GridBagLayout() );
		addRow( form, "Compare to:",  BasicComponentFactory.createTextField( model.getModel( AppModel.PROPERTYNAME_DIRECTORYTOCOMPARE ), false ), chooseDirToCompareButton );
		addRow( form, "Delete from:", BasicComponentFactory.createTextField( model.getModel( AppModel.PROPERTYNAME_DIRECTORYTODELETEFROM ), false ), chooseDirToDeleteFromButton );
		addRow( form, "Filter:",      BasicComponentFactory.createTextField( model.getModel( AppModel.PROPERTYNAME_FILTERPATTERN ), false ),
		                              BasicComponentFactory.createComboBox( model.getSelectionInWildCardList() ) );
		addRow( form, "Match path:",  BasicComponentFactory.createComboBox( model.getSelectionInMatchPathList() ), null );
		// The empty label fills the label column, so the check boxes line up with the fields above
		// them.
		addRow( form, "",             checkBoxes, null );
		addRow( form, "Log file:",    BasicComponentFactory.createTextField( model.getModel( AppModel.PROPERTYNAME_LOGFILE ), false ), null );

		// A JTree shows no tool tips until it is registered here, and only then is getToolTipText
		// above consulted.
		ToolTipManager.sharedInstance().registerComponent( fileTree );
		JScrollPane treePane = new JScrollPane( fileTree );
		// The tree's preferred size is what pack uses for the centre area.
		treePane.setPreferredSize( new Dimension( 600, 300 ) );

		JPanel buttons = new JPanel();
		buttons.add( searchButton );
		buttons.add( abortButton );
		buttons.add( deleteButton );

		// Zero rows and one column stack the status label, progress bar and button panel in that
		// order, each at full width.
		JPanel south = new JPanel( new GridLayout( 0, 1 ) );
		south.add( BasicComponentFactory.createLabel( model.getModel( AppModel.PROPERTYNAME_STATUS ) ) );
		south.add( progressBar );
		south.add( buttons );

		add( form,     BorderLayout.NORTH );
		add( treePane, BorderLayout.CENTER );
		add( south,    BorderLayout.SOUTH );
		// Must come after every add, because it sizes the frame from the preferred sizes of what
		// it now holds.
		pack();
	}

	/**
	 * Adds a label, a field that takes the spare width, and an optional component after it.
	 */
	private void addRow( JPanel panel, String label, JComponent field, JComponent extra )
	{
		// One constraints object is reused for all three cells; GridBagLayout copies constraints
		// on add, so later changes don't move cells already placed, and the default relative gridx
		// puts each add in the next column.
		GridBagConstraints c = new GridBagConstraints();
		c.gridy  = rows++;
		c.insets = new Insets( 2, 4, 2, 4 );
		c.anchor = GridBagConstraints.WEST;
		panel.add( new JLabel( label ), c );

		// Only the field gets weight 1, so it takes all spare width; the extra component is added
		// with weight 0 and keeps its preferred width while still filling its cell horizontally.
		c.fill    = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add( field, c );

		c.weightx = 0;
		if ( extra != null )
			panel.add( extra, c );
	}

	public JButton getChooseDirToCompareButton()
	{
		return chooseDirToCompareButton;
	}

	public JButton getChooseDirToDeleteFromButton()
	{
		return chooseDirToDeleteFromButton;
	}

	public JButton getSearchButton()
	{
		return searchButton;
	}

	public JButton getAbortButton()
	{
		return abortButton;
	}

	public JButton getDeleteButton()
	{
		return deleteButton;
	}

	public JTree getFileTree()
	{
		return fileTree;
	}

	public JProgressBar getProgressBar()
	{
		return progressBar;
	}

	public Icon getMagnifyingGlassIcon()
	{
		return magnifyingGlassIcon;
	}

	/**
	 * Called from the search thread, so the change is handed to the event thread.
	 */
	public void setProgressBarIndeterminate( final boolean indeterminate )
	{
		// invokeLater returns at once, and queued changes run on the event thread in the order
		// they were posted.
		EventQueue.invokeLater( new Runnable()
			{
				public void run()
				{
					progressBar.setIndeterminate( indeterminate );
				}
			});
	}

	/**
	 * Called from the search thread, so the change is handed to the event thread.
	 */
	public void setProgressBarValue( final int value )
	{
		EventQueue.invokeLater( new Runnable()
			{
				public void run()
				{
					progressBar.setValue( value );
				}
			});
	}
}
