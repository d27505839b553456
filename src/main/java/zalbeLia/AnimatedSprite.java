package zalbeLia;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

// sprites are rendered as 32-color palette images
// 3 palettes of 32 colors; pixels in each palette are indexed 5 bits encoded
// RLE encoded: 3 bits amount of pixels, 5 bits color
// direct graphics is used to display the pixel data directly from an array (no intermediary byte[][])

public class
AnimatedSprite
{
	// Attributes

	int width;
	int height;
	int frameCount;
	byte[] frameData;
	int[] frameOffsets;
	int x;
	int y;
	int frame;
	int paletteIndex; // index in the palette array
	
	// 16-bit ARGB_4444 colors encoded in shorts
	// 3 lists (max) of 64 (max) colors
	static short[][] palettes = new short[3][];

	// pixel format uses 16 bits: TYPE_ARGB_4444
	// directGraphics makes use of drawPixels() to draw an array of pixels
	static short[] pixels = new short[1824]; // 76 (width) *24 (height)

	// Methods

	public
	AnimatedSprite(int width, int height, int frameCount, int paletteIndex, byte[] data)
	{
		this.width = width;
		// Each frame is one slice of a vertical sheet, so frame height is total height divided by
		// frameCount; e.g. 72 high with 3 frames gives 24.
		this.height = height / frameCount; // vertical sprite sheet
		this.frameCount = frameCount;
		this.frameData = data;

		frameOffsets = new int[frameCount];

		int count = 0, offset = 0;
		for(int f=0; f<frameCount; f++)
		{
			count=0;
			frameOffsets[f] = offset;
			// Runs are counted until the frame's width*height pixels are covered, so the next
			// frame starts at the following byte; a run byte with zero count also ends the scan.
			while(true)
			{
				if( count == this.width*this.height ) break;
				// 3 bits encode the pixel amount (up to 7)
				int c = (frameData[offset]&0xe0)>>5;
				if( c == 0 ) break;

				count += c;
				offset++;
			}
		}

		this.paletteIndex = paletteIndex;
	}

	public void
	draw(Graphics g)
	{
		// Negative frames draw nothing.
		if( frame<0 ) return;

		try
		{
			// retrieve our interface to DirectGraphics
			DirectGraphics dg=DirectUtils.getDirectGraphics( g );
			
			int offset = frameOffsets[frame];
			int count=0;
			int p, c, i;

			// pixels[] need to be 'transcoded' from palette to ARGB
			// colors are encoded 3 bits amount + 5 bits color
			while(true)
			{
				// RLE palette encoded: multiply the colorindex by the pixel amount
				p = frameData[offset]&0x1f;
				c = (frameData[offset]&0xE0)>>5;
				for(i=0; i<c; i++)
				{
					// The shared buffer holds 1824 pixels, so width*height of one frame must not
					// exceed that.
					pixels[count++] = palettes[paletteIndex][p];
				}
				offset++;

				if( count == width*height ) break;
			}
			dg.drawPixels(pixels, true, 0, width, x, y, width, height, 0, DirectGraphics.TYPE_ARGB_4444);
		}catch(Exception e){System.out.println(e);}
	}
	
	public void
	setPosition(int x, int y)
	{
		this.x=x;
		this.y=y;
	}

	public void
	setFrame(int f)
	{
		frame = f;
		// Only the upper end wraps; negative values are kept as they are.
		if( frame>=frameCount ) frame = 0; // wrap around
	}

	public void
	nextFrame()
	{
		setFrame(frame +1);
	}

	static void
	loadPalette(String filename, int num)
	{
		// !! file descriptor must exist!
		byte[] data=new byte[64]; // 32 colors, 16bit = 2 bytes per color
		try
		{
			// Palette num is resource 11+num; readResource replaces the count argument and reads
			// the whole resource.
			cMIDlet.readResource("/data.bin", 11+num, data, 0, 1);

			if( palettes[num] == null ) palettes[num] = new short[64];

			// colors are stored little-endian
			for(int i=0; i<32; i++)
			{
				palettes[num][i] = data[i*2+1];
				palettes[num][i] <<= 8;
				// Masking keeps the low byte from sign-extending; e.g. bytes 0x34, 0x12 give
				// 0x1234.
				palettes[num][i] |= data[i*2] & 0xff;
			}
			
			data = null;
			
		}catch(Exception e){System.out.println(e);}
	}
}
