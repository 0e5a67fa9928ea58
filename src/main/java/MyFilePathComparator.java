/*
 * Orders MyFile entries by path, ignoring case, so FileTreeModel receives them grouped by
 * directory.
 */
import java.util.Comparator;

class MyFilePathComparator implements Comparator<MyFile>
{
	public int compare( MyFile first, MyFile second )
	{
	    return first.getPath().toLowerCase().compareTo(
	               second.getPath().toLowerCase() );
	}
}
