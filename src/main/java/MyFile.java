/*
 * A tree entry pairing a found file with the 'compare to' file it duplicates, or with null for a
 * directory node. toString gives the displayed name, and getToolTip gives the match's path.
 */
import java.io.File;

class MyFile
{
    File file;
    File compareFile;

    public MyFile( File file, File compareFile )
    {
        this.file        = file;
        this.compareFile = compareFile;
    }

    public File getFile()
    {
        return file;
    }

    public String getToolTip()
    {
      if ( compareFile != null )
          return "dup of: " + compareFile.getPath();
      else
          return "(directory)";
    }


    public String toString()
    {
        String s = file.getPath();

        // A drive root such as "C:\" has an empty getName, so it is shown as "C:".
        if ( s.endsWith( ":\\" ) )
            return s.substring( 0, s.length()-1 );
        else
          return file.getName();
    }

    public String getPath()
    {
        return file.getPath();
    }
}
