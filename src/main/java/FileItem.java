/*
 * A node of a file tree holding a File, an optional parent and its child items. dump prints the
 * subtree to standard output, indenting two more spaces per level.
 */
import java.io.File;
import java.util.ArrayList;

public class FileItem
{
	/**
	 * dump takes level*2 characters from this string, so the usable depth is limited by its
	 * length.
	 */
	private static final String INDENT = "                                           ";
	private FileItem                   parent;
	private ArrayList<FileItem>        items = new ArrayList<FileItem>();
	private File                       file;

	public FileItem( File file )
	{
		this.file   = file;
		this.parent = null;
	}

	public FileItem( File file, FileItem parentItem )
	{
		this.file   = file;
		this.parent = parentItem;
	}

	public void addFileItem( FileItem fileItem )
	{
		this.items.add( fileItem );
	}

	public ArrayList<FileItem> getFileItems()
	{
		return items;
	}

	public File getFile()
	{
		return file;
	}

	public void setFile( File file )
	{
		this.file = file;
	}

	public FileItem getParent()
	{
		return parent;
	}

	public void setParent( FileItem parent )
	{
		this.parent = parent;
	}


	public void dump()
	{
		dump( 0 );
	}

	public void dump( int level )
	{
		System.out.println( INDENT.substring( 0,level*2 ) + file.getPath() );
		level++;

		for( FileItem item : items )
			item.dump( level );
	}

}
