import java.io.File;
import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Tree of result files under their directory nodes, split on the path separator. The map holds one node
 * per directory path, so each node is created only once.
 */
class FileTreeModel extends DefaultTreeModel
{
	private final HashMap<String,DefaultMutableTreeNode> map = new HashMap<String,DefaultMutableTreeNode>();

	public FileTreeModel()
	{
		super( null );
	}

	/**
	 * A path without a separator has no parent directory and is not added.
	 */
	public void add( MyFile newFile )
	{
      String sParent = newFile.getPath();

      int index = sParent.lastIndexOf( File.separator );
      if ( index != -1 )
      {
          sParent = sParent.substring( 0, index );
          findDirs( sParent ).add( new DefaultMutableTreeNode( newFile ) );
      }
	}

	/**
	 * Creates missing ancestors first, so the topmost one becomes the root. Example: "C:\a"
	 * creates "C:\" as the root, then "C:\a" under it.
	 */
	public DefaultMutableTreeNode findDirs( String sDir )
	{
	  DefaultMutableTreeNode oldNode = map.get( sDir );

	  if ( oldNode != null )
	      return oldNode;


	  DefaultMutableTreeNode newNode = null;


	    int index = sDir.lastIndexOf( File.separator );

	    if ( index != -1 )
	    {
	         DefaultMutableTreeNode prevNode = findDirs( sDir.substring( 0, index ) );

	         newNode = new DefaultMutableTreeNode( new MyFile( new File( sDir ), null ) );

	         map.put( sDir, newNode );

             if ( getRoot() == null )
                 setRoot( newNode );
             else
                 prevNode.add( newNode );

	         return newNode;
	    }
        else
        {
            // The trailing separator turns a drive like "C:" into its root path, which
            // MyFile.toString shows as "C:" (on Windows; elsewhere "" becomes "/").
            newNode = new DefaultMutableTreeNode( new MyFile( new File( sDir + File.separator ), null ) );

            map.put( sDir, newNode );

            if ( getRoot() == null )
                setRoot( newNode );

            return newNode;
        }


	}

}
