/*
 * Checks that FileTreeModel groups added files under one node per directory, with the shared top
 * directory as root and children kept in the order they were added.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

public class FileTreeModelTest
{
	/**
	 * Joins the parts with the platform separator; every file gets the same compare file, which
	 * the tree layout ignores.
	 */
	private static MyFile file( String... items )
	{
		return new MyFile( new File( String.join( File.separator, items ) ), new File( "original" ) );
	}

	private static String path( DefaultMutableTreeNode node )
	{
		return ( (MyFile)node.getUserObject() ).getPath();
	}

	@Test
	public void filesHangUnderOneNodePerDirectory()
	{
		FileTreeModel model = new FileTreeModel();
		// All three paths start with "a", which becomes the root, with one child each for b and c.
		model.add( file( "a", "b", "f1" ) );
		model.add( file( "a", "b", "f2" ) );
		model.add( file( "a", "c", "f3" ) );

		DefaultMutableTreeNode root = (DefaultMutableTreeNode)model.getRoot();
		assertEquals( "a", path( root ) );
		assertEquals( 2, root.getChildCount() );

		DefaultMutableTreeNode b = (DefaultMutableTreeNode)root.getChildAt( 0 );
		assertEquals( "a" + File.separator + "b", path( b ) );
		assertEquals( 2, b.getChildCount() );
		// f2, added second, is the second child of b.
		assertEquals( file( "a", "b", "f2" ).getPath(), path( (DefaultMutableTreeNode)b.getChildAt( 1 ) ) );

		DefaultMutableTreeNode c = (DefaultMutableTreeNode)root.getChildAt( 1 );
		assertEquals( file( "a", "c", "f3" ).getPath(), path( (DefaultMutableTreeNode)c.getChildAt( 0 ) ) );
	}
}
