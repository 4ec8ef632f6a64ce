/*
 * Builds a frame-based sprite from one byte array holding a header, a frame-offset table,
 * per-frame animation sequences and an encoded image, optionally recolouring the image first
 * through PixelCodec palettes. Frames are cells of one horizontal strip image. Each draw method
 * clips to one cell and shifts the whole image so that cell lands under the clip, using
 * DirectGraphics for mirrored cells. drawFrame and drawWithState pick a cell from an animation
 * sequence, drawClipped also trims the cell to a horizontal band, and drawSymbol treats each cell
 * as two symbols, plain and mirrored. Every drawing method except drawClipped resets the clip to
 * the full screen before returning.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite 
{

	public  int	 frameWidth;
	public  int	 frameHeight;
	public  byte	 frameCount; 	
	public  byte[]   frameOffsets; 
	public  byte[]   frameData;	
	public  Image	 image = null;
	public  int  framesPerRow;
	
	public String code;

	public  DirectGraphics directGraphics; 
	

	
	public Sprite( byte[] binary, String code)
	{ 
		
		this.code = code;

		// Width and height are read as unsigned bytes; byte 6 gives the frame count.
		frameWidth = 0xFF & binary[2]; 
		frameHeight = 0xFF & binary[3]; 
		frameCount	= binary[6]; 
		frameOffsets = new byte[frameCount+1]; 
		// The offset table has frameCount+1 entries starting at byte 7. Its last entry, at byte
		// 7+frameCount, is also read as the length of the sequence data.
		System.arraycopy(binary, 7, frameOffsets, 0, frameCount+1); 
		
		byte frameDataLength = binary[7 + frameCount];
		frameData = new byte[ frameOffsets[ frameCount ] ];
		// For example, frameCount 2 with offsets 0,3,5 gives 5 sequence bytes starting at byte 10,
		// and the image data starts at byte 15.
		System.arraycopy(binary, 8+frameCount, frameData, 0, frameDataLength); 

		// a trailing letter in the code selects a palette variant
		char modifier;
		// A code ending in A-Z or a-z selects palette row letter-'A'+1 or letter-'a'+1 of the
		// upper or lower table, so 'C' selects row 3. Pixels read from 37 bytes into the image
		// data are rewritten in binary before the image is decoded.
		if((modifier = this.code.charAt(this.code.length() - 1)) >= 'A')
		{
			
			byte[] arr;
			
			if(modifier >= 'A' && modifier <= 'Z') 
			{
				int variant = (modifier - 'A') + 1; // 1 based array loading
				arr = PixelCodec.readPixels(binary, 8+frameCount+frameDataLength + 37); 
				applyPalette(variant, arr, PixelCodec.upperPalette);
				PixelCodec.writeBack(arr, binary, arr.length, 8+frameCount+frameDataLength + 37); 
			}
			else if(modifier >= 'a' && modifier <= 'z') 
			{
				int variant = (modifier - 'a') + 1;
				arr = PixelCodec.readPixels(binary, 8+frameCount+frameDataLength + 37); 
				applyPalette(variant, arr, PixelCodec.lowerPalette);
				PixelCodec.writeBack(arr, binary, arr.length, 8+frameCount+frameDataLength + 37); 
			}
		} 
			
		image = Image.createImage(binary, 8+frameCount+frameDataLength, binary.length - (8+frameCount+frameDataLength) ); 
		// Counts how many cells fit side by side in the strip.
		framesPerRow = image.getWidth() / frameWidth;

	}//end Sprite;

	/**
	 * Walks 3-byte RGB entries starting at index 4. Each colour found in palettes[0] is replaced
	 * by the same column of palettes[variant]; when that row does not exist, the colour is left
	 * unchanged.
	 */
	private static void applyPalette(int variant, byte[] arr, int[][] palettes)
	{
		final int color_first_idx 	= 4;
		final int color_size 	= 3;
		int length_ints = palettes[0].length;
		int pos_cur_color, color;
		for(int pos = color_first_idx; pos < arr.length; pos += color_size)
		{
			pos_cur_color = pos;
			color = (0xFF & arr[pos_cur_color++]) << 16 
						| (0xFF & arr[pos_cur_color++]) << 8
						| (0xFF & arr[pos_cur_color]);																		
			for(int i = 0; i < length_ints; i++)
				{
					if(color == palettes[0][i])
					{
						if(palettes.length <= variant) break;
						arr[pos] = (byte)((palettes[variant][i] & 0xFF0000) >> 16);
						arr[pos + 1] = (byte)((palettes[variant][i] & 0x00FF00) >> 8);
						arr[pos + 2] = (byte)(palettes[variant][i] & 0xFF);
						break;
					}//end if match color
				}//end lookup colors loop
			}//end for each color
	}
	
	public final void drawFrame(Graphics g, int x, int y, int frame, int animIndex)
	{
		try
		{	 
			// The clip is one cell wide, centred on x+8, with its bottom edge at y.
			g.setClip(x + 8 - frameWidth / 2, y - frameHeight, frameWidth, frameHeight);
			
			// Frame numbers past the table are remapped: 10 draws frame 4, 11 draws frame 6, and
			// any other draws nothing.
			if(frame>=frameCount)
			{
				if(frame == 10)
					drawFrame(g, x, y, 4, animIndex); 
				else 
				{
					if(frame == 11)
						drawFrame(g, x, y, 6, animIndex); 
				}
					
				g.setClip(0,0, AppMidlet.screenWidth,AppMidlet.screenHeight );
				return; 
			}

			if ( ( frameOffsets[ frame + 1] - frameOffsets[ frame ] ) == 0 )
			{
				g.setClip(0,0, AppMidlet.screenWidth,AppMidlet.screenHeight );
				return;  
			}
			// The sequence entry is picked by animIndex modulo the sequence length. With
			// offsets[1]=3, offsets[2]=5, frame 1 and animIndex 7, this reads frameData[3 + 7 % 2]
			// = frameData[4]; lastFrame keeps that raw byte.
			lastFrame = frameData[ frameOffsets[ frame ] + ( animIndex % (frameOffsets[ frame + 1] - frameOffsets[ frame ]))  ] & 0xFF; 

			// An entry of 0xFF means nothing is drawn for this step.
			if((frameData[ frameOffsets[ frame ] + ( animIndex % (frameOffsets[ frame + 1] - frameOffsets[ frame ]))  ] & 0xFF) < 0xFF )
			{  
 		 
 				//flip.
				if ((frameData[ frameOffsets[ frame ] + ( animIndex % (frameOffsets[ frame + 1] - frameOffsets[ frame ]))  ] & 0xFF) >= 128)
				{
					frame = (frameData[ frameOffsets[ frame ] + ( animIndex % (frameOffsets[ frame + 1] - frameOffsets[ frame ]))  ] & 0xFF) - 128;

					x += 8 - frameWidth / 2;
			
					directGraphics = DirectUtils.getDirectGraphics(g);
					g.setClip(x, y - frameHeight, frameWidth, frameHeight);
					// In the mirrored image, cell k starts at the image width minus
					// frameWidth*(k+1), so the image is shifted left by that amount to put the
					// cell at x.
					directGraphics.drawImage(image, x - ((image.getWidth() - frameWidth * (frame + 1))), y - frameHeight, Graphics.TOP | Graphics.LEFT,  DirectGraphics.FLIP_HORIZONTAL);
				}//end if
				else
				{ 
					frame = (frameData[ frameOffsets[ frame ] + ( animIndex % (frameOffsets[ frame + 1] - frameOffsets[ frame ]))  ] & 0xFF);									
					x += 8 - frameWidth / 2;
	 				// Shifts the strip left by cell*frameWidth so the chosen cell sits inside the
	 				// clip.
	 				x = x  - frame * frameWidth;
					g.drawImage(image, x  , y  - frameHeight  , Graphics.TOP | Graphics.LEFT);
					
				}//end else
				
			}//end if 0xFF < 

		}//end try
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Only reached when the try block falls through; the early returns reset the clip
		// themselves.
		g.setClip(0,0, AppMidlet.screenWidth,AppMidlet.screenHeight );
	}//end drawFrame
  
	/**
	 * The visible band runs from min_x to min_x+max_x. For example, min_x 10, x 4 and frameWidth
	 * 16 give a clip starting at 10 with width 10. Clip height is fixed at 24, and the image is
	 * bottom-anchored at y.
	 */
	public final void drawClipped(Graphics g, int x, int y, int frame, int animIndex, int min_x, int max_x )
					{
						int cl_x = x;
						int cl_w = frameWidth;
					if(x <= min_x)
					{
						cl_x  = min_x; 
						cl_w = x + frameWidth - min_x;
						if(cl_w < 0) cl_w = 0;
						
					}
					
					if(x > min_x + max_x - frameWidth)
						cl_w = min_x + max_x - x;
						
					g.setClip( cl_x, y - frameHeight  , cl_w, 24);
					
					// Frame numbers past the table fall back to the first sequence byte.
					byte frame_x = frameData[0];
					if(frame < frameCount)
					{
						if((frameOffsets[frame + 1] - frameOffsets[frame]) == 0){
							return;
						}	
  					
						frame_x = frameData[ frameOffsets[ frame ] + ( animIndex % (frameOffsets[ frame + 1] - frameOffsets[ frame ]))  ]; 
					}
					
					if((frame_x & 0xFF) >= 128 && (frame_x & 0xFF) < 0xFF )
					{
						// 128 and up is cell (value - 128) mirrored, as in drawFrame
						directGraphics = DirectUtils.getDirectGraphics(g);
						directGraphics.drawImage(image, x - ((image.getWidth() - frameWidth * ((frame_x & 0xFF) - 127))), y, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
					}
					else if((frame_x & 0xFF) < 0xFF )
					{  
						g.drawImage(image, x + (- frameWidth * frame_x), y ,Graphics.BOTTOM |Graphics.LEFT);
						
					}
					
					}//end drawClipped
  

    // paint by state
	public final void drawWithState(Graphics g, ButtonFactory obj, int ax, int ay, int frameNum)
	{
		// The origin size is filled from this sprite only while it is still 0, so the first sprite
		// drawn for the object sets it.
		if(obj.originWidth == 0)
		{	
			obj.originWidth = frameWidth;
			obj.originHeight = frameHeight;
		}
		
		// obj.frame selects the sequence and frameNum steps through it.
		drawFrame(g, ax, ay, obj.frame, frameNum);
		
	}//end drawWithState
	
	public int lastFrame;
	
	/**
	 * Symbol ch maps to cell ch/2, drawn plain when ch is even and mirrored when odd, so ch 5 is
	 * cell 2 mirrored. Valid values are below framesPerRow*2, and symbols are centred vertically
	 * on y.
	 */
	public final void drawSymbol( Graphics g, int x, int y, int ch, boolean draw_div)
	{
		g.setClip(x, y - frameHeight / 2,frameWidth, frameHeight);
		if((ch >=  (framesPerRow * 2))
				|| (("53".equals(code) || "54".equals(code)) && ch >= 24 && !draw_div) )
		{
			// Codes exactly 53 or 54 send indexes from 24 up to the sprite "a"+code at ch-24,
			// unless draw_div is set. Codes starting with 53 or 54 send only out-of-range indexes
			// there. The symbol is drawn only if that sprite has enough symbols.
			if(("53".equals(code) || "54".equals(code) || (code.indexOf("53") == 0 || code.indexOf("54") == 0) ))
			{
				Sprite sp_ctl = ButtonFactory.find("a" + code);
				if(sp_ctl != null && sp_ctl.framesPerRow*2 > (ch - 24))
				{
					sp_ctl.drawSymbol(g, x, y, ch-24, false);
				}//end if
				
			}//end if control
			else 
			{
				// Any other out-of-range index draws symbol 0 of sprite "14" and records the code
				// and index in AppMidlet.messages.
				ButtonFactory.find(""+14).drawSymbol(g, x, y, 0, false);
				AppMidlet.messages.addElement("<msg>ch name " + this.code + " index " + ch);
			}
			
		}//end if null
		else
		{
			if( ch % 2 == 1)
			{
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g); 
				g.setClip(x, y - frameHeight /2, frameWidth, frameHeight );
				directGraphics.drawImage(image,   x  - image.getWidth() + frameWidth 
						+ frameWidth * ((ch - 1)/2)   , y,   Graphics.LEFT | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
			}
			else
			{
				g.drawImage(image, x-  frameWidth * (ch/2), y,   Graphics.LEFT | Graphics.VCENTER);
			}//end 
		}//end not null
		
		g.setClip(0,0, AppMidlet.screenWidth, AppMidlet.screenHeight);
	}//end drawSymbol
	
}//end Sprite
