import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Base game canvas: resource packs, images, strings, sound playback, save data, input handling and the game loop
public abstract class ResourceCanvas extends GameCanvas implements Runnable, PlayerListener {

	public ResourceCanvas() {
	
		super( false );
		setFullScreenMode( true );
	}

	//#region ABSTRACT METHODS

	// Each subclass implements game-specific rendering
	public abstract void render( Graphics g );

	public void paint( Graphics g ) {
	
		render( g );
	}
	//#endregion

	//#region SAVE DATA

	// Pending save data per record store slot
	private byte[][][] recordCache = new byte[16][][];

	// Saves recordCache[id+1] to the RMS recordstore
	public final boolean saveData( byte[] data, int id ) {
	
		// Slot id + 1 is used so that id -1 maps to slot 0; with 16 cache slots, ids run from -1
		// to 14.
		recordCache[ id + 1 ] = new byte[][] { data };

		return writeRecordStore( id + 1 );
	}

	// Returns the first byte array stored in the given slot, or null
	public final byte[] loadData( int id ) {
	
		byte[][] data = readRecordStore( id + 1 );

		if ( data != null ) return data[ 0 ];

		return null;
	}

	// Prefix prepended to all record store names
	public String storePrefix = "BRRS";

	// Writes all cached records for the given store ID, replacing the old ones; returns true on success
	private boolean writeRecordStore( int id ) {
	
		boolean success = false;
		String n = storePrefix + id;

		if ( recordCache[ id ] != null ) {
		
			int index = 0;

			RecordStore recordstore = null;
			RecordEnumeration enumeration;
			int lastIndex = Integer.MAX_VALUE;

			int lastID;

			try {
			
				if ( ( recordstore = RecordStore.openRecordStore( n, true ) ) != null ) {
				
					// Records are appended before the old ones are deleted, so a failed save
					// leaves the previous data in place.
					lastID = -1;
					
					if ( recordstore.getNumRecords() > 0 )
					
						if ( ( enumeration = recordstore.enumerateRecords( null, null, false ) ) != null ) {
						
							while ( enumeration.hasNextElement() ) {
							
								int recordId = enumeration.nextRecordId();

								// The highest record ID that exists before this save; every ID at
								// or below it is deleted once the new records are added.
								if ( recordId > lastID ) {
								
									lastID = recordId;
								}
							}

							enumeration.destroy();

						}

					for ( ; index < recordCache[ id ].length; )
					
						if ( recordCache[ id ][ index ] != null ) {
						
							int recordId = recordstore.addRecord( recordCache[ id ][ index ], 0, recordCache[ id ][ index ].length );

							// The lowest new record ID is kept so that a failed save can remove
							// only what it added.
							if ( recordId < lastIndex ) lastIndex = recordId;
							
							index++;
						}
						else index++;

					// Remove the records that existed before this save
					if ( lastID != -1 )

						if ( ( enumeration = recordstore.enumerateRecords( null, null, false ) ) != null ) {
						
							while ( enumeration.hasNextElement() ) {
							
								int recordId = enumeration.nextRecordId();

								if ( recordId <= lastID ) {			
	
									recordstore.deleteRecord( recordId );
								}
							}
						}

					success = true;
				}
			}
			catch ( Exception e ) {
			
				new StringBuffer().append( "ERROR: Problem saving out data " ).append( id ).append( " (index " ).append( index ).append( ", length " ).append( index < recordCache[ id ].length && recordCache[ id ][ index ] != null ? recordCache[ id ][ index ].length : 0 ).append( ") to recordstore" ).toString();
			}

			// On failure remove the records added by this save
			try {
			
				if ( !success && lastIndex != Integer.MAX_VALUE )
				
					if ( ( enumeration = recordstore.enumerateRecords( null, null, false ) ) != null ) {				
                        
						while ( enumeration.hasNextElement() ) {
						
							int recordId = enumeration.nextRecordId();

							if ( recordId >= lastIndex )
							
								recordstore.deleteRecord( recordId );
						}
					}
			}
			catch ( Exception e ) { }

			try {
			
				if ( recordstore != null ) recordstore.closeRecordStore();
			}
			catch ( Exception e ) { }
		}

		return success;
	}

	// Reads all records from the RMS recordstore for the given ID and returns them as a byte[][], or null
	private byte[][] readRecordStore( int id ) {
	
		byte[][] data = null;
		String n = storePrefix + id;
		RecordStore recordstore;
		RecordEnumeration enumeration;

		try {
		
			if ( ( recordstore = RecordStore.openRecordStore( n, false ) ) != null ) {
			
				int index = 0;

				// Records come back in enumeration order, which is not guaranteed to follow
				// insertion order; loadData only uses the first.
				data = new byte[ ( enumeration = recordstore.enumerateRecords( null, null, false ) ).numRecords() ][];

				while ( enumeration.hasNextElement() ) {
				
					data[ index++ ] = enumeration.nextRecord();
				}

				recordstore.closeRecordStore();
			}
		}
		catch ( Exception e ) { }

		return data;
	}
	//#endregion

	//#region RESOURCE MANAGEMENT

	// Loads the resource map file "resmap", parsing pack index, resource index, key-map and auxiliary table data
	public final void loadResourceMap() {
	
		int pos = 0;
		// Layout: pack count, pack index count, 4-byte resource count, 2 name bytes, 9-byte pack
		// and resource entries (1-byte pack, 4-byte offset, 4-byte size), key map, then aux
		// tables.
		byte[] data = loadResource( "resmap", -1 ); 
		int packCount = ( data[ pos++ ] & 0xff );
		int packIndexCount = ( data[ pos++ ] & 0xff );
		int resourceIndexCount = readInt( data, pos );
		pos += 4;

		resourceNames = new byte[ 2 ];
		System.arraycopy( data, pos, resourceNames, 0, resourceNames.length );
		pos += resourceNames.length;

		packIndex = new byte[ packIndexCount * 9 ];
		System.arraycopy( data, pos, packIndex, 0, packIndex.length );
		pos += packIndex.length;

		resourceIndex = new byte[ resourceIndexCount * 9 ];
		System.arraycopy( data, pos, resourceIndex, 0, resourceIndex.length );
		pos += resourceIndex.length;

		int count = ( data[ pos++ ] & 0xff );

		if ( count != 0 ) {
		
			keyMap = new int[ count << 1 ];

			for ( int i = 0; i < count; i++, pos += 4 ) {
			
				// Each key map entry is a signed 16-bit device key code followed by a 32-bit game
				// key mask; together with the loop step, pos moves 6 bytes per entry.
				keyMap[ i << 1 ] = (short) ( ( ( data[ pos ] & 0xff ) << 8 ) | ( data[ pos+ 1 ] & 0xff ) );
				pos += 2;

				keyMap[ ( i << 1 ) + 1 ] = readInt( data, pos );
			}
		}		

		count = ( data[ pos++ ] & 0xff );

		if ( count != 0 ) {
		
			auxTable = new int[ count ][];

			for ( int i = 0; i < count; i++ ) {
			
				int rowLength = readInt( data, pos );
				pos += 4;

				if ( rowLength != 0 ) {
				
					auxTable[ i ] = new int[ rowLength ];
					
					for ( int j = 0; j < rowLength; j++, pos += 4 ) {

						auxTable[ i ][ j ] = readInt( data, pos );
					}
				}
			}
		}

		packData = new byte[ packCount ][];
		packRefCounts = new byte[ packCount ];
	}

	// Reads a big-endian 16-bit value from data at pos
	private static short readShort( byte[] data, int pos ) {
	
		return (short) ( ( ( data[ pos ] & 0xff ) << 8 ) | ( data[ pos + 1 ] & 0xff ) );
	}

	// Reads a big-endian 32-bit integer from data at pos
	public static int readInt( byte[] data, int pos ) {
	
		return ( data[ pos++ ] & 0xff ) << 24 | ( data[ pos++ ] & 0xff ) << 16 | ( data[ pos++ ] & 0xff ) << 8 | ( data[ pos ] & 0xff );
	}

	// Writes a big-endian 32-bit integer into data at pos, returns pos+4
	private static int writeInt( byte[] data, int pos, int value ) {
	
		data[ pos++ ] = (byte) ( value >> 24 );
		data[ pos++ ] = (byte) ( value >> 16 );
		data[ pos++ ] = (byte) ( value >> 8 );
		data[ pos++ ] = (byte) value;

		return pos;
	}

	// Class used to look up JAR resources, taken from the first instance
	private static Class resourceClass;

	// Loads a file from the JAR resources folder; if len == -1 reads the entire stream
	private byte[] loadResource( String filename, int len ) {
	
		byte[] data = null;

		if ( resourceClass == null ) resourceClass = getClass();

		// A missing file gives a null stream; the exception is swallowed and null is returned.
		DataInputStream dataInputStream = new DataInputStream( resourceClass.getResourceAsStream( new StringBuffer().append( "/" ).append( filename ).toString() ) );

		try {
		
			if ( len == -1 ) {

				ByteArrayOutputStream b = new ByteArrayOutputStream();
				byte[] buf = new byte[ 1024 ];
				int read;

				// Read until the end of the stream or a zero-length read.
				while ( ( read = dataInputStream.read( buf ) ) > 0 ) {

					b.write( buf, 0, read );
				}

				data = b.toByteArray();

				b.close();
			}
			else {

				data = new byte[ len ];
				dataInputStream.readFully( data );
			}

			dataInputStream.close();
		}
		// A file shorter than len gives null too, not a buffer padded with zeros.
		catch ( Exception e ) { data = null; }

		return data;
	}

	private static int[] keyMap;
	private static byte[] resourceIndex;
	private static byte[] packIndex;

	// Per-pack data bytes, reference counts, and the resource name table
	private static byte[][] packData;
	private static byte[] packRefCounts,
	resourceNames;

	private int[][] auxTable;

	// Loads the pack referenced by the given pack index entry into memory using reference counting
	public final void acquirePack( int packEntry ) {
	
		byte packID;

		// Entry byte 0 is the pack number; -1 means the entry has no pack.
		if ( ( packID = packIndex[ packEntry * 9 ] ) != -1 ) {
		
			if ( packData[ packID ] != null ) {

				// Each acquirePack needs a matching releasePack; the count is never checked to
				// free the data.
				packRefCounts[ packID ]++;
				return;
			}
			else {
			
				int len = -1;
				String n = new StringBuffer().append( "pk" ).append( packID ).toString();
				
				// The pack file is read only up to the furthest end (offset + size) of any entry
				// that lives in it.
				for ( int i = 0, j; i < packIndex.length; i += 9 )

					if ( packIndex[ i ] == packID ) 
					
						if ( ( j = readInt( packIndex, i + 1 ) + readInt( packIndex, i + 5 ) ) > len ) len = j;
							
				packData[ packID ] = loadResource( n, len ); 
				packRefCounts[ packID ] = 1;
			}
		}

		System.gc();
	}

	// Decrements the pack reference count for the given pack index entry
	public static void releasePack( int packEntry ) {
	
		byte packID;

		if ( ( packID = packIndex[ packEntry * 9 ] ) != -1 ) packRefCounts[ packID ]--;
	}

	// Returns the pack index entry for the given resource, or -1 for a standalone resource
	public static int getPackIndex( int resourceId ) {
	
		return resourceIndex[ resourceId * 9 ];
	}

	// Returns the raw bytes for resource resourceId from the loaded pack (or loads "ur" files individually)
	public final byte[] getResourceBytes( int resourceId ) {
	
		byte[] data = null;
		int packID,
		resourceSize = readInt( resourceIndex, resourceId * 9 + 5 );

		if ( ( packID = getPackIndex( resourceId ) ) != -1 ) {
		
			int resourceOffset = readInt( resourceIndex, resourceId * 9 + 1 );
			// A resource's pack byte points at a pack index entry, whose first byte names the
			// loaded pack and whose offset is added to the resource offset.
			byte loadedPack = packIndex[ packID * 9 ];

			if ( packData[ loadedPack ] != null ) {
			
				data = new byte[ resourceSize ];

				System.arraycopy( packData[ loadedPack ], readInt( packIndex, packID * 9 + 1 ) + resourceOffset, data, 0, resourceSize );
			}
		}
		else {
		
			// A resource without a pack is read from its own file, named "ur" plus its index, for
			// exactly its listed size.
			data = loadResource( new StringBuffer().append( "ur" ).append( resourceId ).toString(), resourceSize );
		}

		return data;
	}

	// Builds an indexed-colour PNG from an ARGB palette and pixel indices (or ready zlib data when isRaw) and decodes it;
	// fully opaque images are copied into a mutable image
	private static Image createPngImage( int width, int height, byte[] rgbaData, byte[] pixelData, boolean isRaw ) {
	
		// Bit depth is always 8, so one palette index takes one byte and lineWidth equals width.
		int bitsPerRow = width << 3;
		int lineWidth = ( bitsPerRow + 7 ) >> 3;
		int dataLength = isRaw ? pixelData.length : ( lineWidth + 1 ) * height;

		// Each stored DEFLATE block holds at most 65535 bytes, so blocks are capped near 64000 and
		// rounded down to whole rows, which lets the row loop below split exactly at block edges.
		// Example: lineWidth 10 gives rows of 11 bytes and maxBlock 63998.
		int maxBlock = ( 64000 / ( lineWidth + 1 ) ) * ( lineWidth + 1 );
		int paletteSize = rgbaData.length >> 2;
		// Buffer size: 87 bytes of fixed PNG and zlib framing, 4 bytes per palette entry (3 in
		// PLTE, 1 in tRNS), 5 header bytes per stored block, then the pixel data. Example: a 10x2
		// image with 4 colours gives dataLength 22 and one block, so 87 + 16 + 5 + 22 = 130 bytes.
		byte[] pngData = new byte[ 87 + ( paletteSize << 2 ) + ( ( ( dataLength + maxBlock - 1 ) / maxBlock ) * 5 ) + dataLength ];
		int imageSize = 0;

		// PNG signature
		int pos = writeInt( pngData, imageSize, -1991225785 );
		pos = writeInt( pngData, pos, 218765834 );

		// IHDR chunk header
		pos = writeInt( pngData, pos, 13 );

		pos = writeInt( pngData, pos, 1229472850 );

		// Width
		pos = writeInt( pngData, pos, width );

		// Height
		pos = writeInt( pngData, pos, height );

		// Bit depth
		pngData[ pos++ ] = 8;

		// Color type 3 (indexed), compression, filter and interlace method
		pos = writeInt( pngData, pos, 50331648 );

		// IHDR CRC
		pos = writeInt( pngData, pos, crc32( pngData, pos, 17 ) );

		// PLTE chunk header
		pos = writeInt( pngData, pos, paletteSize * 3 );
		pos = writeInt( pngData, pos, 1347179589 );

		// Palette entries (RGB, alpha stored as transparency table)
		for ( int i = 0; i < paletteSize; i++, pos += 3 ) {
		
			pngData[ pos ] = rgbaData[ ( i << 2 ) + 1 ];
			pngData[ pos + 1 ] = rgbaData[ ( i << 2 ) + 2 ];
			pngData[ pos + 2 ] = rgbaData[ ( i << 2 ) + 3 ];
		}

		// PLTE CRC
		pos = writeInt( pngData, pos, crc32( pngData, pos, 4 + paletteSize * 3 ) );

		// tRNS chunk header
		pos = writeInt( pngData, pos, paletteSize );
		pos = writeInt( pngData, pos, 1951551059 );
		
		// Alpha values
		for ( int i = 0; i < paletteSize; i++, pos++ ) {
		
			pngData[ pos ] = rgbaData[ i << 2 ];
		}

		// tRNS CRC
		pos = writeInt( pngData, pos, crc32( pngData, pos, 4 + paletteSize ) );
		
		// IDAT chunk header    
		if ( isRaw ) {
		
			pos = writeInt( pngData, pos, pixelData.length );
			pos = writeInt( pngData, pos, 1229209940 );
			System.arraycopy( pixelData, 0, pngData, pos, pixelData.length );
			pos += pixelData.length;

			// IDAT CRC
			pos = writeInt( pngData, pos, crc32( pngData, pos, 4 + pixelData.length ) );
		}
		else {
		
			pos = writeInt( pngData, pos, 6 + dataLength + ( ( ( dataLength + maxBlock - 1 ) / maxBlock ) * 5 ) );
			pos = writeInt( pngData, pos, 1229209940 );
			
			// zlib header
			pngData[ pos++ ] = 0x78;
			pngData[ pos++ ] = (byte) 0xda;

			// Uncompressed (stored) DEFLATE blocks, each row prefixed with filter type 0
			for ( int k = 0; k < dataLength; k += maxBlock ) {
			
				int blockLength = dataLength - k;

				if ( blockLength > maxBlock ) blockLength = maxBlock;

				// BFINAL is set only on the last block; the next four bytes are LEN and its ones'
				// complement NLEN, little-endian as DEFLATE requires.
				pngData[ pos++ ] = (byte) ( ( k + blockLength == dataLength ) ? 1 : 0 );
				pngData[ pos++ ] = (byte) blockLength;     
				pngData[ pos++ ] = (byte) ( blockLength >> 8 );
				pngData[ pos++ ] = (byte) ~blockLength;
				pngData[ pos++ ] = (byte) ( ~blockLength >> 8 );

				// Rows are copied whole, each after a filter byte of 0; dataLength counts that
				// extra byte per row.
				for ( int h = k / ( lineWidth + 1 ); h < ( k + blockLength ) / ( lineWidth + 1 ); h++ ) {
				
					pngData[ pos++ ] = 0;
					System.arraycopy( pixelData, h * lineWidth, pngData, pos, lineWidth );
					pos += lineWidth;
				}
			}

			// Adler-32 checksum of the uncompressed data, skipping the block headers
			int dataEnd = pos;
			// Steps back over the pixel bytes plus the 5-byte headers of every block after the
			// first, landing just after the first block header.
			int dataStart = pos - ( dataLength + ( 5 * ( ( dataLength - 1 ) / maxBlock ) ) );
			int s1 = 1;
			int s2 = 0;
			int remaining = maxBlock;

			for ( int k = dataStart; k < dataEnd; k++ ) {
			
				s1 = ( s1 + ( pngData[ k ] & 0xff ) ) % 65521;

				s2 = ( s2 + s1 ) % 65521;

				// After each full block the 5 header bytes of the next block are skipped so that
				// only pixel and filter bytes enter the Adler-32 sum.
				if ( --remaining == 0 ) {

					k += 5;
					remaining = maxBlock;
				}
			}

			// zlib checksum
			pos = writeInt( pngData, dataEnd, ( s2 << 16 ) + s1 );

			// IDAT CRC
			pos = writeInt( pngData, pos, crc32( pngData, pos, dataLength + 15 + ( 5 * ( ( dataLength - 1 ) / maxBlock ) ) ) );
		}

		// IEND chunk header
		pos = writeInt( pngData, pos, 0 );
		pos = writeInt( pngData, pos, 1229278788 );

		// IEND CRC
		pos = writeInt( pngData, pos, -1371381630 );

		Image image = Image.createImage( pngData, 0, pngData.length );

		// Check for alpha
		for ( int i = imageSize = 0; i < rgbaData.length; i += 4 ) {
		
			if ( rgbaData[ i ] != -1 ) imageSize = 1;
		}

		// A fully opaque image is redrawn into a mutable image of the same size; images with
		// transparency keep the decoded PNG.
		if ( imageSize == 0 ) {
		
			Image source = image;
			( image = Image.createImage( image.getWidth(), source.getHeight() ) ).getGraphics().drawImage( source, 0, 0, Graphics.TOP | Graphics.LEFT );
		}
 
		return image;
	}

	private static int[] crcTable;

	// Calculates a CRC32 checksum over data[offset-len..offset), used during PNG chunk construction
	private static int crc32( byte[] data, int offset, int len ) {
	
		int crc = -1;

		if ( crcTable == null ) {
		
			crcTable = new int[ 256 ];

			for ( int i = 0, n = i; i < 256; i++ ) {
			
				n = i;

				for ( int k = 0; k < 8; k++ ) {
				
					if ( ( n & 1 ) == 1 ) n = 0xedb88320 ^ ( n >>> 1 );
					else n = n >>> 1;
				}

				crcTable[ i ] = n;
			}
		}

		for ( int i = offset - len; i < offset; i++ ) {
		
			// Table-driven CRC-32 with the reflected polynomial 0xedb88320, started at all ones
			// and inverted at the end, as PNG chunks require.
			crc = crcTable[ ( crc ^ data[ i ] ) & 0xff ] ^ ( crc >>> 8 );
		}

		return ~crc;
	}
	//#endregion

	//#region IMAGES

	// Loads image id, removes it from the cache and returns it
	public final Image getImage( int id ) {
	
		int index = loadImageFrame( id, -1 );
		Image image = images[ index ][ 0 ];

		releaseImage( index );

		return image;
	}

	// Loads image id into the cache with its default palette and returns the slot
	public final int loadImage( int id ) {
	
		return loadImageFrame( id, -1 );
	}

	// Parallel arrays tracking image metadata per slot:
	// imageKeys   - [id, (id+1)<<16|paletteId] pairs
	// imageSizes  - [width, height] pairs
	// images      - decoded Image frames
	// imageMeta   - frame grid and frame region metadata
	// imageMultiFrame - whether slot has one Image per frame
	private int[] imageKeys = new int[ 800 ];
	private int[] imageSizes = new int[ 800 ];

	private Image[][] images = new Image[ 8 * 50 ][];
	private byte[][] imageMeta = new byte[ 8 * 50 ][];
	private boolean[] imageMultiFrame = new boolean[ 8 * 50 ];

	// Loads image to_id into a cache slot, using the palette of resource to_id + 1 overlaid with
	// resource from_id (-1 keeps the default palette); returns the slot index
    public final int loadImageFrame( int to_id, int from_id ) {
       
            
		int index_temp_key = -1;
		int palette_id = to_id + 1;

		if(from_id == -1)
			from_id = palette_id;

		int pos = 0;
		// The key holds the palette resource in the high 16 bits and the overlay palette in the
		// low 16 bits, so the same picture with two palettes gets two slots. Example: to_id 10
		// with from_id -1 gives 11 << 16 | 11.
		int key = palette_id << 16 | from_id; // distinguishes the same image with different palettes
		for ( ; pos < images.length; pos++ ) {
            
			if ( images[ pos ] != null && imageKeys[ pos << 1 ] == to_id && imageKeys[ ( pos << 1 ) + 1] == key )
				return pos;
		}
            
		// Finding a free slot for the new image
		for ( pos = 0; pos < images.length; pos++ ) {
            
			if( images[ pos ] == null ) {
                
				index_temp_key = pos;
				imageKeys[ pos << 1 ] = to_id;
				imageKeys[ ( pos << 1 ) + 1] = key;
				imageMultiFrame[ pos ] = false;
								
				break;
			}
		}
		  
		byte[] data, data_ext;

	    if( (data = getResourceBytes( to_id )) != null ) {
                
			// 1 byte - bitmap parameter
			// If the image is a png version, then there is no parameters and no palettes store mode
			pos = 0;
			byte bitmap_params = 0;
			// Resources that start with the PNG signature have no parameter byte, so bitmap_params
			// stays 0 and the whole resource is decoded as a PNG.
			if(data[0] == (byte)0x89 && data[1]==0x50 && data[2]==0x4E && data[3]==0x47) {//0x89PNG
			}
			else { // not PNG
				// first byte - bitmap parameters
				bitmap_params = data[ pos++ ]; 
			}          

			// 4 bytes(1 or 2 -- width, 3 or 4 -- height)
			if(bitmap_params != 0) { 
            
				imageSizes[ ( index_temp_key << 1 ) ] = readShort( data, pos );
				imageSizes[ ( index_temp_key << 1 ) + 1 ] = readShort( data, pos + 2 );
				pos += 4;
			}
            
			// bit 7 
			// There is a number of parts of the animation in the width and height
			if((bitmap_params & 0x80) != 0) {        
            
				short num_fx, num_fy;                   
				num_fx = readShort( data, pos );                      
				num_fy = readShort( data, pos + 2 );    
                
				// The frame table is a 4-byte grid header followed by 8 bytes per frame: x, y,
				// width and height as 16-bit values.
				imageMeta[index_temp_key] = new byte[ 4 + (num_fx * num_fy) * (4 * 2) ];
				System.arraycopy( data, pos, imageMeta[index_temp_key], 0, imageMeta[index_temp_key].length );				
				pos += imageMeta[index_temp_key].length;
			}
			// Now the data are ready of loading of the picture itself:
            
			// 2 lower bits show us the method of loading
			// 00 -- a complete PNG file follows
			// 01 -- ready zlib image data follows, the palette is a separate resource
			// otherwise -- RLE or bit-packed palette indices follow

			if( (bitmap_params & 3) == 0 ) {
				images[ index_temp_key ] = new Image[ 1 ];
				try {
					images[ index_temp_key ][ 0 ] = Image.createImage( data, pos, data.length - pos );
					imageSizes[(index_temp_key << 1)] = images[index_temp_key][ 0 ].getWidth();
					imageSizes[(index_temp_key << 1) + 1] = images[index_temp_key][ 0 ].getHeight();
				}
				catch (Exception ex) { }
			}
			else {
				data_ext = getResourceBytes( palette_id );
				// overlay the palette with the look-up table of from_id
				if ( data_ext != null && from_id != palette_id ) { 
					int pal_length, pal2_length;
					byte[] look_up_pal = getResourceBytes( from_id );
					pal_length = look_up_pal.length;
					pal2_length = data_ext.length;
					int pal_copy_length = (pal_length < pal2_length) ? pal_length : pal2_length;
					for(int i = 0; i < pal_copy_length; i++) {
						data_ext[i] = look_up_pal[i];
					}
				}
									
				if( (bitmap_params & 3) == 1 ) {
					// ready zlib image data
					images[index_temp_key] = new Image[1];
					byte[] png_data = new byte[data.length - pos];

					System.arraycopy( data, pos, png_data, 0, png_data.length );
					images[index_temp_key][0] = createPngImage(imageSizes[ ( index_temp_key << 1)], 
							imageSizes[ ( index_temp_key << 1) + 1], data_ext, png_data, true);					
				}
				else if(data_ext != null) {
					// RLE or bit-packed palette indices
					int imageX;
					int imageY;
					int imageSize;

					int numColors, currentPos, m = 0, rc = 0;
					imageX = imageSizes[index_temp_key << 1];
					imageY = imageSizes[(index_temp_key << 1) + 1];
                    
					// Palette entries are 4 bytes (alpha, red, green, blue), and the entry count
					// sets the bits per pixel index: 1, 2, 4 or 8.
					numColors = data_ext.length >> 2;  

					// bits per index
					if(numColors <= 2)      
						m = (1);
					else if(numColors <= 4)   
						m = (2);
					else if(numColors <= 16)  
						m = (4);
					else                      
						m = (8);                                                

					// Bitmapsize in pixels
					imageSize = imageX * imageY;

					currentPos = pos;
					// The compression byte is read signed, so only an exact 0 selects RLE.
					int cp = data[currentPos++];  // compression type
					if (cp == 0) {                // 0 - RLE, otherwise bit-packed
						byte[] rle8_buffer = new byte[imageSize];
						for (int i = 0; i < imageSize;) {
							if (m == 8) {
								// colour index
								cp = data[currentPos++];
								// number of repeats
								rc = (data[currentPos++] & 0x0FF) + 1;
								// A run that goes past imageSize throws; the data must end exactly
								// at the last pixel.
								for (int ii = 0; ii < rc; ii++, i++) {
									rle8_buffer[i] = (byte) cp;
								}
							}
							else {
								// colour index in the high bits
								cp = (data[currentPos] & 0x0FF) >> (8 - m);
								// number of repeats in the low bits
								rc = (data[currentPos++] & ((1 << (8 - m)) - 1)) + 1;
								for (int ii = 0; ii < rc; ii++, i++) {
									rle8_buffer[i] = (byte) cp;
								}
							}
						}
                        
						images[index_temp_key] = new Image[1];
						images[index_temp_key][0] = createPngImage(imageSizes[(index_temp_key << 1)], 
								imageSizes[(index_temp_key << 1) + 1], data_ext, rle8_buffer, false);
					}
					else {
						int temp_ht = imageSizes[(index_temp_key << 1) + 1];
						int temp_wi = imageSizes[(index_temp_key << 1)];
						byte[] buffer_index;

						buffer_index = new byte[ temp_wi * temp_ht ];
						for( int i = 0; i < temp_wi * temp_ht; i++ ) {
							// Indices are packed least significant bits first within each byte.
							// Example: m = 2, pixel 5 sits in byte 1 at bits 2-3.
							buffer_index[ i ] = (byte)( ( ( data[ currentPos + ( ( i * m ) >> 3 ) ] ) >> ( ( i * m ) & 0x7 ) ) & ( ( 1 << m ) - 1 ) );
						}
						images[index_temp_key] = new Image[1];
						images[index_temp_key][0] = createPngImage(imageSizes[(index_temp_key << 1)], 
								imageSizes[(index_temp_key << 1) + 1], data_ext, buffer_index, false);
					}
				}             
			}
		}
		return index_temp_key; 
	}

	private static short[] transformTable;

	// Draws image picindex frame framenum at (x,y) to Graphics with given anchor
	public final void drawImageFrame( Graphics g, int picindex, int framenum, int x, int y, int anchor ) {
             
		// Calculating the start of x and y
		// The synopsis of anchors:
		// see Graphics.java in javax.microedition.lcdui
		int frame_width, frame_height, frame_x_anchor, frame_y_anchor;            
		short fx = 1, fy = 1;
            
		// number of frame in animated images
		if(imageMeta[picindex] != null) {
			fx = readShort(imageMeta[picindex], 0);    // number x-fps
			fy = readShort(imageMeta[picindex], 2);    // number y-fps
		}
            
		frame_width = (imageSizes[picindex << 1]) / fx;
		frame_height = (imageSizes[(picindex << 1) + 1]) / fy;
            
		// The anchor bits are Graphics.HCENTER 1, RIGHT 8, VCENTER 2 and BOTTOM 32; the final draw
		// always uses TOP|LEFT 20.
		if( (anchor & Graphics.HCENTER) != 0 )         x -= (frame_width >> 1);
		else if( (anchor & Graphics.RIGHT) != 0 )    x -= (frame_width);            
		if( (anchor & Graphics.VCENTER) != 0 )         y -= (frame_height >> 1);
		else if( (anchor & Graphics.BOTTOM) != 0 )   y -= (frame_height);
		
       if(imageMeta[picindex] != null) {
            // The frame's stored x and y are taken modulo the frame size and added to the anchored
            // position, so a frame keeps its offset inside its cell.
            frame_x_anchor = (x + ( readShort(imageMeta[picindex], (4 + (framenum << 3)) ) % frame_width));
            frame_y_anchor = (y + ( readShort(imageMeta[picindex], (4 + (framenum << 3)) + 2 ) % frame_height));
       }
       else {
            frame_x_anchor = x;
            frame_y_anchor = y;
       }   
                
		byte flip_flags = 0;
		short transform_flag; 
            
		if( transformTable == null )    
			transformTable = new short[] { 0, 5, 3, 6, 2, 4, 1, 7 };                      
		// flip_flags is always 0 here, so transformTable[0] gives no transform.
		transform_flag = transformTable[ flip_flags ]; 

		if(!imageMultiFrame[picindex]) {
			g.drawRegion( images[picindex][0], getImageProperty( picindex, framenum, 8 ),          
			getImageProperty( picindex, framenum, 9 ),                                         
			getImageProperty( picindex, framenum, 6 ),                                                   
			getImageProperty( picindex, framenum, 7 ),                                                   
			transform_flag, frame_x_anchor, frame_y_anchor, Graphics.TOP | Graphics.LEFT );
		}
		else {
			g.drawRegion( images[picindex][framenum], 0,          
			0,                                         
			getImageProperty( picindex, framenum, 6 ),                                                   
			getImageProperty( picindex, framenum, 7 ),                                                   
			transform_flag, frame_x_anchor, frame_y_anchor, Graphics.TOP | Graphics.LEFT );
		}
	}

	// Invalidates the cached image in images[] at the given index (allows reloading)
	public final void releaseImage( int imageindex ) {

		images[imageindex] = null; imageMeta[imageindex] = null;
	}            

	// Returns a property (size, frame grid, frame size, region size or region offset) for an image slot and frame
	public final int getImageProperty( int picindex, int framenum, int type ) {
            
		short fx = 1, fy = 1;
            
		if(imageMeta[picindex] != null) { 
			// if there any parts then frames can has different width, height and coordinate
			fx = readShort(imageMeta[picindex], 0); // number x-fps
			fy = readShort(imageMeta[picindex], 2); // number y-fps
		}            
		switch(type) {
			case 0 : // image width
				return imageSizes[ (picindex << 1) ];
			case 1 : // image height
				return imageSizes[ (picindex << 1) + 1 ];
			case 2 : // frame columns
			case 3 : // frame rows
				if(imageMeta[picindex] != null) {
					return readShort(imageMeta[picindex], (type & 1) << 1);
				}
				return 1;
		}            
		switch(type) {
			case 4 : // frame width
			case 5 : // frame height
				if( (type & 1) == 0)    
					return (imageSizes[ (picindex << 1) ]) / fx;
				else
					return (imageSizes[ (picindex << 1) + 1 ]) / fy;                                        
			case 6 : // region width
			case 7 : // region height
				if(imageMeta[picindex] != null) { 
					return readShort(imageMeta[picindex], (8 + (framenum << 3)) + ((type & 1) << 1));
				}
				else {
					return imageSizes[ (picindex << 1) + (type & 1) ];
				}
			case 8 : // region x
			case 9 : // region y
				if(imageMeta[picindex] != null) { 
					// Only offsets 0 and 1 can result; type 8 reads the frame's x and type 9 its
					// y.
					int offset = (1 - (type & 1)) & 0x3; // 8 -> 1, 9 -> 0
									
					if (offset == 0) return readShort(imageMeta[picindex], (6 + (framenum << 3)));
					else if (offset == 1) return readShort(imageMeta[picindex], (4 + (framenum << 3)));
									
					else if (offset == 2) return (imageSizes[ (picindex << 1) + 1 ]) - readShort(imageMeta[picindex], (6 + (framenum << 3))) - 
													readShort(imageMeta[picindex], (10 + (framenum << 3)));
					else return (imageSizes[ (picindex << 1)]) - readShort(imageMeta[picindex], (4 + (framenum << 3))) - 
								readShort(imageMeta[picindex], (8 + (framenum << 3)));
				}
				return 0;
		}
		return -1;            
	}
	//#endregion

	//#region STRINGS

	private static byte[][] stringTable;

	// Loads string table To_ID, whose file name is read from resourceNames
	public final void loadStringTable( int To_ID ) {
	
		stringTable = null;

		int nameLength = 0, offset = To_ID << 1;
		// Each name in resourceNames takes 2 bytes and ends early at a zero byte.
		for (; nameLength < 2 && resourceNames[offset + nameLength] != 0; nameLength++) { }

		byte[] textData = loadResource(new String(resourceNames, offset, nameLength), -1);
		if (textData != null) {
			short stringCount = readShort(textData, 0);
			stringTable = new byte[stringCount][];
			int pos = 2;
			for (int i = 0; i < stringCount; i++) { // reading the strings
				byte format = textData[pos];
				if (format != 0) { // empty entries take a single byte
					// Bit 2 marks an entry with extra data after the characters
					short extraCount = ( ( format & 0x4) != 0 ) ? readShort(textData, pos+3) : 0;
					int charCount = readShort(textData, pos + 1); // number of symbols
					int elementSize = (format & 0x3); // bytes per character
					int dataSize = charCount * elementSize;
					int entrySize = 3 + dataSize;
					// The extra data is copied along with the entry, and the entry pointer moves
					// past it.
					if(extraCount != 0) entrySize += (2 + extraCount * (((charCount > 255)) ? 2 : 1)); 

					// 3 bytes of header precede the data
					stringTable[i] = new byte[ entrySize ];
					System.arraycopy( textData, pos, stringTable[i], 0, entrySize );
					pos += entrySize;
				}
				else {
					pos++;
				}
			}
		}
	}   

	// Returns string index from stringTable as a Java String
	public static String getString(int Strnum) {
		byte[] temp, temp_code;
		int strstart;
            
		if( (temp = stringTable[Strnum]) != null ) {
			temp_code = temp;
			short strlen = readShort(temp_code, 1);
			// With bit 2 set the characters start after the 2-byte extra count, at offset 5
			// instead of 3.
			if((temp_code[0] & 0x4) != 0) strstart = 5;
			else strstart = 3;
                
			char[] strbuf = new char[strlen];
			if( (temp_code[0] & 0x3) == 1) { // One-byte string
				for(int i=0; i < strlen; i++) strbuf[i] = (char)(temp_code[strstart + i] & 0xFF);
			}
			else {  // Two-byte
				// Any element size other than 1 is read as big-endian 16-bit characters.
				for(int i=0; i < strlen; i++) strbuf[i] = (char)readShort(temp_code, strstart + (i << 1));
			}
			return new String( strbuf );
		}
		return null;            
	}
	//#endregion

	//#region SOUND

	// Stops any running vibration
	private static void stopVibration() {
	
		GameMidlet.display.vibrate( 0 );
	}

	// Sound channels:
	// soundData[i]   - raw resource bytes (null if not loaded)
	// soundIds[i]    - resource IDs
	// players[i]     - MMAPI Player objects (null if not created)
	// soundPriorities[i] - higher = more important to keep
	private byte[][] soundData = new byte[ 5 ][];
	public int[] soundIds = new int[ 5 ];

	public Player[] players = new Player[ 5 ];
	/**
	 * One loop count per channel; 2 * 5 / 2 is 5.
	 */
	private int[] loopCounts = new int[ 2 * 5 / 2 ],
	soundPriorities = new int[ 5 ];

	private int volumeLevel = 30;

	// Magic bytes + mask to identify the format from the first four header bytes
	private int[] formatSignatures = {
		589381965, -1,             //AMR
		1297377380, -1,            //MIDI
		1380533830, -1,            //WAV
		1667327590, -1,            //CAF
		1447118704, -1,            //VAG
		1296911684, -1             //SMAF
	};

	private String[] mimeTypes = {
		"audio/amr",
		"audio/midi",
		"audio/x-wav",
		"audio/x-caf",
		"audio/x-vag",
		"application/vnd.smaf",
		"audio/mpeg"
	};

	// Loads sound To_ID from the resource map and returns its channel, or -1 if unable
	public final int loadSound( int To_ID ) {
	
		int playID = -1;

		if ( To_ID < 0 ) return playID;

		for ( int i = 0; i < 5; i++ ) {
		
			// A loaded channel is reused when its ID matches and it still holds data or a player.
			if ( soundIds[ i ] == To_ID && ( soundData[ i ] != null || players[ i ] != null ) ) {
			
				playID = i;

				i = 5;
			}
		}

		if ( playID == -1 )

			for ( int i = 0; i < 5; i++ )
			
				if ( soundData[ i ] == null && players[ i ] == null ) {
				
					soundData[ i ] = getResourceBytes( To_ID );

					if ( soundData[ i ] != null ) {
					
						playID = i;
						soundIds[ playID ] = To_ID;

						prefetchSound( playID );

						i = 5;
					}
				}

		return playID;
	}

	// Loads sound resource playID and plays it LoopCount times (0 = infinite)
	public final void playSound( int playID, int LoopCount ) {
		if ( playID < 0 ) return;

		int stopChannel = -1;
		// minPriority starts at 1, so only an active channel with priority 0 or less can be chosen
		// to stop.
		int minPriority = 1,
		soundCount = 0;

		// Find the active channel with the lowest priority
		for ( int i = 0; i < 5; i++ )
			if ( players[ i ] != null )
			
				if ( isActiveState( players[ i ].getState() ) ) {
				
					soundCount++;
					
					if ( minPriority > soundPriorities[ i ] ) {
					
						stopChannel = i;
						minPriority = soundPriorities[ i ];
					}
				}

		boolean success = true;
		int soundID = loadSound( playID );

		if ( soundID != -1 ) {
			// When sounds are playing and none has low enough priority, the new sound is
			// prefetched but not started.
			if ( soundCount > 0 ) {
			
				if ( stopChannel != -1 ) stopSound( stopChannel );
					
				else success = false;
			}

			prefetchSound( soundID );

			if ( success ) {
				// A loop count of 0 becomes -1, which MMAPI treats as looping forever.
				loopCounts[ soundID ] = ( LoopCount == 0 ) ? -1 : LoopCount;

				try {
				
					if ( players[ soundID ].getState() == Player.STARTED ) players[ soundID ].stop();
					players[ soundID ].setLoopCount( loopCounts[ soundID ] );

					try {
					
						( (VolumeControl) ( (Controllable) players[ soundID ] ).getControl( "VolumeControl" ) ).setLevel( volumeLevel );
					}
					catch ( Exception e ) { }

					players[ soundID ].start();
				}
				catch ( Exception e ) { }
			}
		}
	}

	// Stops and closes all sound channels
	public final void stopAllSounds() {
	
		for ( int index = 0; index < 5; index++ ) stopSound( index );
	}

	// Stops and closes a single sound channel
	private void stopSound( int soundID ) {
	
		if ( players[ soundID ] != null ) {
		
			try {
			
				loopCounts[ soundID ] = 0;
				players[ soundID ].stop();
			}
			catch ( Exception e ) { }

			closeSound( soundID );
		}
	}

	// Closes the player on channel soundID and releases it
	private void closeSound( int soundID ) {
	
		if ( players[ soundID ] != null ) {
		
			players[ soundID ].close();
			players[ soundID ] = null;
		}
	}

	// PlayerListener callback - no-op in this implementation
	public void playerUpdate( Player player, String event, Object eventData ) { }

	// Returns true if the player is in PREFETCHED or STARTED state (active/playable)
	private static boolean isActiveState( int state ) {
	
		if ( state == Player.PREFETCHED || state == Player.STARTED ) return true;
		return false;
	}

	// Identifies format via magic bytes, creates a MMAPI Player, and prefetches the audio
	private void prefetchSound( int soundID ) {
	
		if ( players[ soundID ] != null ) return;
		if ( soundData[ soundID ] == null ) return;

		// Locate format in the format table
		int soundType = ( soundData[ soundID ][ 0 ] & 0xff ) << 24 | ( soundData[ soundID ][ 1 ] & 0xff ) << 16 | ( soundData[ soundID ][ 2 ] & 0xff ) << 8 | soundData[ soundID ][ 3 ];
		int typeIndex = -1;

		for ( int index = 0; index < this.formatSignatures.length; index += 2 )

			if ( ( soundType & this.formatSignatures[ index + 1 ] ) == this.formatSignatures[ index ] ) typeIndex = ( index >> 1 );
		
		// An unknown header falls back to the last MIME type, audio/mpeg.
		if ( typeIndex == -1 ) typeIndex = mimeTypes.length - 1;

		// Create the player
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( soundData[ soundID ] );

		try {
		
			players[ soundID ] = Manager.createPlayer( byteArrayInputStream, mimeTypes[ typeIndex ] );
			players[ soundID ].addPlayerListener( this );

			// Before prefetching, the lowest-priority active channel is stopped so that only one
			// player holds the audio device.
			if ( !isActiveState( players[ soundID ].getState() ) ) {
				int index = -1;
				int soundCount = 0;

				int min = Integer.MAX_VALUE;

				// Find the active channel with the lowest priority
				for ( int i = 0; i < 5; i++ )
				
					if ( players[ i ] != null ) if ( isActiveState( players[ i ].getState() ) ) {
					
						soundCount++;

						if ( min > soundPriorities[ i ] ) {
						
							min = soundPriorities[ i ];
							index = i;
						}
					}

				boolean success = true;

				if ( ( soundCount > 0 ) || ( soundCount > 0 ) ) {
					if ( index != -1 ) {
					
						stopSound( index );
						closeSound( index );
					}
					else success = false;
				}

				if ( success ) players[ soundID ].prefetch();
				else closeSound( soundID );
			}
		}
		catch ( Exception e ) { }
	}
	//#endregion

	//#region INPUT

	// Game keys pressed since the last frame and game keys currently held
	private static int pendingKeys,
	heldKeys;

	// Key state of the current frame
	public static int keysJustPressed;
	public static int keysDown;

	public static int runFlags;

	private static Thread gameThread;

	// Maps a raw device key code to the game key code using keyMap, or -1
	private static int mapKey( int keyCode ) {
	
		int key = -1;

		if ( keyMap != null ) for ( int index = 0; index < keyMap.length; index += 2 )

				if ( keyCode == keyMap[ index ] ) {
				
					key = keyMap[ index + 1 ];
					index = keyMap.length;
				}

		return key;
	}

	// Maps keyCode to a game key and calls handleKey(key, true)
	public void keyPressed( int keyCode ) {
	
		handleKey( mapKey( keyCode ), true );
	}

    public void pointerPressed(int x, int y ) 
    {
        
    }
    public void pointerDragged(int x, int y ) 
    {
      
    }
    public void pointerReleased(int x, int y ) 
    {
       
    }

	// Maps keyCode to a game key and calls handleKey(key, false)
	public void keyReleased( int keyCode ) {
	
		handleKey( mapKey( keyCode ), false );
	}

	// Starts the game thread with MIN_PRIORITY if not already running
	public final void startThread() {
	
		if ( gameThread == null ) {
			( gameThread = new Thread( this ) ).setPriority( Thread.MIN_PRIORITY );

			gameThread.start();
			System.currentTimeMillis();
		}
	}

	// Stops the game thread by nulling the reference
	public static void stopThread() {
	
		gameThread = null;
	}

	// Main game thread loop: input latching, update cycle, rendering, and pause/resume handling
	public void run() {

		// If this is the game thread
		if ( Thread.currentThread() == gameThread ) {
		
			do {
			
				// While not shown the loop only pauses; the pause bit is cleared again once the
				// canvas is shown.
				if ( ! isShown() ) hideNotify();
				else if ( (stateFlags & 1) == 0 ) {
					long lastTime = System.currentTimeMillis();

					// Presses are latched once per frame: keysJustPressed holds this frame's new
					// presses, and keysDown also counts a key pressed and released between frames.
					// The latch holds the key lock, so that a press arriving on the event thread
					// between reading and clearing pendingKeys is not lost.
					synchronized ( ResourceCanvas.class ) {
						keysJustPressed = pendingKeys;
						keysDown = heldKeys | pendingKeys;

						pendingKeys = 0;
					}

					update();

					if ( 0L != 0L && 0L < lastTime ) stopVibration();

					// Painting happens only while some run flag is set.
					if ( runFlags != 0 ) {
					
						repaint();  
						serviceRepaints();
					}
				}
				else if ( isShown() ) showNotify();

				try {
				
					Thread.sleep( 5 );
				}
				catch ( Exception e ) { }
			}
			while ( gameThread != null ); 
		}
		// Any other thread only clears the interrupt bit
		else {
		
			// A helper thread started by setRunFlags only clears bit 0x10000000, which lets
			// setRunFlags start another.
			if ( ( runFlags & 0x10000000 ) != 0 ) runFlags &= ~0x10000000;
		}
	}

	// Override for game logic. Called once per frame
	public synchronized void update() { }

	// Sets run flags; starts an extra thread if bit 0x10000000 is set
	public final void setRunFlags( int runThread ) {
	
		// While bit 0x10000000 is still set, a new request with that bit is ignored, so only one
		// helper thread runs at a time.
		if ( ( runFlags & 0x10000000 ) != 0 && ( runThread & 0x10000000 ) != 0 ) return;

		runFlags = runThread;

		if ( ( runThread & 0x10000000 ) != 0 ) {
		
			Thread thread = new Thread( this );

			thread.setPriority( Thread.NORM_PRIORITY );
			thread.start();
		}
	}

	//#endregion

	//#region LIFECYCLE

	// Bit 0 set while paused
	private static int stateFlags = 1;

	public GameMidlet midlet;

	// Pauses the game: sets the pause flags, stops sounds and vibration
	public void hideNotify() {
		if ( ( runFlags != 0 ) && ( ( stateFlags & 1 ) == 0 ) ) {
			// Sets bit 0 (pause) and bit 4; this only happens when running and not already paused.
			stateFlags |= 0x11;
			stopAllSounds();
			stopVibration();
		}
	}

	// Resumes from pause: clears the pause flag and resets input state
	public void showNotify() {
	
		stateFlags &= ~1;

		// All key state is cleared so that keys held across a pause do not fire on resume.
		keysDown = 0;
		keysJustPressed = 0;
		heldKeys = 0;
		pendingKeys = 0;
	}

	// Stops the game thread and destroys the MIDlet
	public final void quit() {
	
		gameThread = null;
		midlet.destroyApp( true );
		midlet.notifyDestroyed();
	}

	//#endregion

	//#region PRIVATE HELPERS

	// Updates heldKeys and pendingKeys bitmask for the given game key
	private void handleKey( int key, boolean pressed ) {
	
		if ( key == -1 ) return;

		// Pause key
		if ( key == 8192 ) {
		
			if ( pressed ) hideNotify();
			return;
		}

		if ( pressed ) {
		
			// Soft keys are ignored while they have no label
			if ( ( key & 0x2000000 ) != 0 && leftSK == null )
				return;

			if ( ( key & 0x1000000 ) != 0 && rightSK == null ) 
				return;

			synchronized ( ResourceCanvas.class ) {
				pendingKeys |= key;
				heldKeys |= key;
			}
		}
		else heldKeys &= ~key;
	}
	//#endregion

	//#region SOFT KEYS

	public static String leftSK;
	public static String rightSK;

	// Sets the display soft key labels
	public static void setSoftKeys( String leftSoftKey, String pri ) {
	
		leftSK = checkString( leftSoftKey );
		rightSK = checkString( pri );
	}

	// Returns the label unchanged
	private static String checkString( String string ) {
	
		if ( string != null ) string.length();
		return string;
	}
	//#endregion
}
