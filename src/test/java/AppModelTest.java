/*
 * Tests AppModel persistence and its match-path lookup. Before any test runs, user.home is pointed
 * at a new temporary folder, so save writes deldups2.dat there. The second test saves every
 * setting, loads them back into a separate instance, then corrupts one byte of the saved file to
 * check that load falls back to default values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppModelTest
{
	@BeforeClass
	public static void pointHomeAtATemporaryFolder() throws Exception
	{
		System.setProperty( "user.home", Files.createTempDirectory( "home" ).toString() );
	}

	@Test
	public void matchPathIndexFollowsTheCode()
	{
		AppModel model = new AppModel();

		// A known code maps to its list index (2 here); an unknown code gives -1.
		model.setMatchPathCode( "\\dir\\file" );
		assertEquals( 2, model.getMatchPathIndex() );

		model.setMatchPathCode( "unknown" );
		assertEquals( -1, model.getMatchPathIndex() );
	}

	@Test
	public void settingsComeBackAfterSaveAndLoad() throws Exception
	{
		AppModel saved = AppModel.getInstance();
		saved.setDirectoryToCompare( "compare" );
		saved.setDirectoryToDeleteFrom( "delete" );
		saved.setFilterPattern( "*.txt" );
		saved.setWildCardCode( AppModel.REGEX );
		saved.setMatchPathCode( "\\dir\\file" );
		saved.setDeleteEmptyDirectories( true );
		saved.setMatchZeroLengthFiles( true );
		saved.setLogFile( "dups.log" );
		saved.setBounds( new Rectangle( 1, 2, 300, 400 ) );
		// Settings are put on the shared instance from getInstance and written by the static save.
		AppModel.save();

		File file = new File( System.getProperty( "user.home" ), "deldups2.dat" );
		assertTrue( file.isFile() );

		AppModel loaded = AppModel.load();
		assertNotSame( saved, loaded );
		assertEquals( "compare", loaded.getDirectoryToCompare() );
		assertEquals( "delete", loaded.getDirectoryToDeleteFrom() );
		assertEquals( "*.txt", loaded.getFilterPattern() );
		assertEquals( AppModel.REGEX, loaded.getWildCardCode() );
		assertEquals( "\\dir\\file", loaded.getMatchPathCode() );
		assertEquals( 2, loaded.getMatchPathIndex() );
		assertTrue( loaded.isDeleteEmptyDirectories() );
		assertTrue( loaded.isMatchZeroLengthFiles() );
		assertEquals( "dups.log", loaded.getLogFile() );
		assertEquals( new Rectangle( 1, 2, 300, 400 ), loaded.getBounds() );

		// the version is the first int of the first data block: make it one that is not known
		byte[] data = Files.readAllBytes( file.toPath() );
		// Stops at the first place where the byte pattern matches and changes just its last byte
		// from 2 to 9, so the rest of the file stays intact.
		for( int i=0; i + 5 < data.length; i++ )
			if ( data[i] == 0x77 && data[i+2] == 0 && data[i+3] == 0 && data[i+4] == 0 && data[i+5] == 2 )
			{
				data[i+5] = 9;
				break;
			}
		Files.write( file.toPath(), data );

		// Sets the private static appModel field to null by reflection before loading again; the
		// assertions after it expect defaults: the compare directory of a new AppModel, an empty
		// log file and no bounds.
		Field instance = AppModel.class.getDeclaredField( "appModel" );
		instance.setAccessible( true );
		instance.set( null, null );

		AppModel defaults = AppModel.load();
		assertEquals( new AppModel().getDirectoryToCompare(), defaults.getDirectoryToCompare() );
		assertEquals( "", defaults.getLogFile() );
		assertNull( defaults.getBounds() );
	}
}
