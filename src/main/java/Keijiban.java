/*
 * Draws a scrolling dot-matrix sign. The text is drawn in black on a small white off-screen image
 * with one pixel per dot, and each pixel is then painted on a second, full-size image as a circle:
 * the on colour if the pixel is black, the off colour otherwise. A background thread calls repaint
 * every nSpeed milliseconds, and each paint moves the text one dot left through nCount. Applet
 * parameters are read once in init, before any buffer is sized. A mouse press pauses or resumes
 * the scroll, and a press held at least one second opens the About window.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.util.Date;

public class Keijiban extends Applet implements Runnable, MouseListener 
{
	KeijibanAbout abt;
	
	Date d1, d2;
	boolean abtFlag;		// 詳細(Abouｔ)表示可否フラグ
	boolean threadFlag;		// クリックで切り替わるフラグ
	boolean runFlag;		// スレッドの破棄に使う
	Thread t;				// 描きなおしのスレッド
	
	Color clrBack;			// 背景色
	Color clrOff;			// OFF時色
	Color clrOn;			// ON時色
	
	Image 	img, img2;		//描画バッファ用変数
	Graphics gBuf,gBuf2;


	PixelGrabber pix; 		//ピクセル・グラバー
	Dimension dim;			//Appletのサイズ
	
	int pi[]; 				//ピクセルの情報
	String strText;			//表示すべきテキスト

	int nSpeed;				//更新の間隔（ミリ秒）		
	int nFontSize;			//ドットフォントのもとになるFontの大きさ	
	int nFontStyle;			//フォントのスタイル	
	int nCircleSize;		//丸の大きさ	
	int nGapSize;			//丸と丸のあいだ	
	int nWidth;				//２次元画像データの横幅	
	int nHeight;				//２次元画像データの高さ		
	int nWidthOfText;		//表示文字全体の横幅	
	
	Font fnt;
    int nCount;

	public void init()
	{
		abt = null;
		dim = getSize();
		
		initParam();				//初期化

		
		// Number of dot columns across the applet, each dot taking circle plus gap pixels; a
		// 300-pixel width with circle 3 and gap 2 gives 60. A sum of zero throws
		// ArithmeticException.
		nWidth = dim.width  / (nGapSize + nCircleSize);
		
		//２次バッファ用イメージを生成（縦はフォントサイズの２倍まで）
		fnt = new Font("Serif", nFontStyle, nFontSize);
		// The text image has one pixel per dot, so it is nWidth wide rather than the applet width.
		img = createImage(nWidth, nFontSize*2);

		//表画面用イメージを生成
		img2 = createImage(dim.width, dim.height);


		//イメージからGraphicsのオブジェクトを受け取る
		gBuf = img.getGraphics();
		gBuf2 = img2.getGraphics();
		
		gBuf.setFont(fnt);
		//文字列全体の幅を求める（ループに使用）
		nWidthOfText = gBuf.getFontMetrics().stringWidth(strText);
		
		// nHeight starts at zero, so it becomes the font's line height, which sets how many dot
		// rows are grabbed and drawn.
		nHeight += gBuf.getFontMetrics().getHeight();                                                               
	
	
		pi = new int[nWidth * dim.height];
		
		addMouseListener(this);
		
		//クリックで切り替えるフラグの初期値
		threadFlag = false;
		
		//updateの繰り返し処理をさせるためのスレッド
		runFlag = true;
		t = new Thread(this);
		t.start();
	}
	
	public void destroy()
	{
		runFlag = false;
		
	}
	

	public void run()
	{
	// destroy clears runFlag, so the loop ends once the current sleep finishes.
	while(runFlag == true)
		{
			try{
				t.sleep(nSpeed);
			}catch(Exception e){};
			// While a click has set threadFlag, the board stands still.
			if(threadFlag == false) repaint();
		}
	}
	
	
	public void update(Graphics g)
	{
		paint(g);
	}
	
	public void paint(Graphics g)
	{
	   	// オフスクリーンイメージに背景色だけをフィル
		gBuf.setColor(Color.white);
		gBuf.fillRect(0,0,nWidth,nHeight);

		//バッファに文字列を描画
		gBuf.setColor(Color.black);
		// The x position nWidth-nCount starts the text at the right edge and moves it one dot left
		// per frame. Using the max ascent as the baseline puts the tallest glyph at row 0.
		gBuf.drawString(strText, nWidth-nCount, gBuf.getFontMetrics().getMaxAscent());
		
		//背景画像の描画
		gBuf2.setColor(clrBack);
		gBuf2.fillRect(0, 0, dim.width, dim.height);



        //ピクセル・グラバーを生成
        pix = new PixelGrabber(img, 0, 0, nWidth, nHeight, pi, 0, nWidth);

        // ピクセルを拾えるまで待つ。
        try {
         	// Blocks until the nWidth by nHeight pixels of the text image are copied into pi row
         	// by row, with nWidth as the scan size.
         	pix.grabPixels();
        } catch (InterruptedException e) {
       	 	System.err.println("interrupted waiting for pixels!");
       	 	return ;
        }

 
        // On abort, or on interruption above, the frame is skipped and nCount does not advance.
        if ((pix.getStatus() & ImageObserver.ABORT) != 0) {
        	System.err.println("image fetch aborted or errored");
        	return ;
        }
		
				int pz = 0, pz2 = 0;	//描き出し位置
		
		
		// i walks dot columns and pz2 their x position; j walks rows and pz their y position,
		// which is reset for each column.
		for(int i = 0; i < nWidth; i++ )
		{
			pz = 0;
			// Only exact black counts as lit, so any other shade, such as a grey edge pixel, is
			// drawn in the off colour.
			for(int j = 0; j < nHeight; j++)
			{
					//文字ON表示（黒）の場合ON色を適用
					if(getcolor( i, j ).equals(Color.black))
					{
						gBuf2.setColor(clrOn);
					}
					//文字OFF表示（黒以外）の場合OFF色を適用
					else
					{
						gBuf2.setColor(clrOff);
					}
					
					gBuf2.fillOval(pz2, pz, nCircleSize, nCircleSize);
					pz += nCircleSize+nGapSize;
			}
			pz2 += nCircleSize+nGapSize;
		}

		g.drawImage(img2,0,0,this);
	
		// With 60 columns and a 200-pixel text, the last frame draws the text at x -200, fully
		// past the left edge; nCount then reaches 261 and returns to 0.
		if(++nCount > nWidth + nWidthOfText)
		{
			nCount = 0;
		}
	
	}


	private Color getcolor(int x, int y)
	{
		try{
		 	// pi holds packed ARGB ints, and the shifts extract red, green and blue while dropping
		 	// alpha. An index outside pi yields Color(1,1,1), which is not black and so is drawn
		 	// off.
		 	int rgb = pi[y * nWidth + x];
		 	return new Color((rgb>>16)&0xff, (rgb>>8)&0xff, rgb&0xff);
		}catch(Exception e){return new Color(1,1,1);}
	}

	// テキスト文字列をチェックして特殊文字をUnicodeに置換
	private String textCheck( String str )
	{
	    	try
	    	{
			String returnStr = "";
        		int nLeng = str.length();
			for( int i=0; i<nLeng && i >= 0; i++ ){
			    char wc = str.charAt( i );
		        if( wc == '\\' ){
		            char c2;
		            c2 = str.charAt( ++i );
		            if( c2 == '\\' ) returnStr += c2; 
        		// 4桁16進 Unicode の場合
           		    else if( c2 == 'u' || c2 == 'U' ){
           		        // Takes exactly four characters after the u. Too few remaining, or non-hex
           		        // digits, throw an exception, and the whole string is then returned
           		        // unconverted.
           		        String code = str.substring( i + 1, i + 5 );
             		       char pc = ( char )Integer.parseInt( code, 16 );
             		       returnStr += pc;
             		       i += 4;
           		     }
       			 }
        		else returnStr += wc; // 通常の文字

    		}
			return returnStr;
		}
		catch(Exception e)
		{
			return str;
		}

	}


	public void mousePressed(MouseEvent e) 
	{
		//フラグを切り替え、押下時刻を記録
		threadFlag = !threadFlag;
		// Press time, which mouseReleased uses to measure how long the button was held.
		d1 = new java.util.Date(); 
	}
	public void mouseReleased(MouseEvent e) 
	{
		d2 = new java.util.Date(); 
		
		//クリックが１秒以上押された場合、詳細（About）ウィンドウを表示
		if((d2.getTime() - d1.getTime()) >= 1000L)
		{
			// Only one About window exists at a time: abt stays set until the window calls
			// eraseAbout. ABOUT=NONE disables the window entirely.
			if(abt == null && abtFlag == true)
			{
				abt = new KeijibanAbout(this, getAppletContext());
				abt.show();
				abt.setSize(300, 150);
			}
		}
	}

	/**
	 * Called by the About window when it goes away, so a later long press can open a new one.
	 */
	protected void eraseAbout()
	{
		abt = null;
	}
	
	public void mouseEntered(MouseEvent e) { 
	}
	public void mouseExited(MouseEvent e) { 
	}
	public void mouseClicked(MouseEvent e) { 
	}

	private void initParam()
	{
		try{
			// When ABOUT is absent, getParameter returns null and equals throws, so the About
			// window stays enabled.
			if(getParameter("ABOUT").equals("NONE") == true)
			{
				abtFlag = false;
			}
			else
			{
				abtFlag = true;
			}
		}
		catch(Exception e)
		{
			abtFlag = true;
		}


		try{
			strText = getParameter("TEXT");

			if(strText.equals(""))
			{
			
			}
			else
			{
				// Non-empty text has its escapes converted before init measures its width.
				strText = textCheck( strText );
			}
		}catch(Exception e)
		{
			// A missing TEXT shows an empty board, as an empty one does.
			strText = "";
		}


		try{
			// Integer.decode also accepts 0x or # hex and leading-zero octal. A missing or
			// malformed value falls back to the default.
			nFontSize = Integer.decode(getParameter("FONT_SIZE")).intValue();
			
		}catch(Exception e)
		{
			nFontSize = 16;		
		}


		try{
			nCircleSize = Integer.decode(getParameter("CIRCLE_SIZE")).intValue();
		}catch(Exception e)
		{
			nCircleSize = 3;		
		}


		try{
			nGapSize = Integer.decode(getParameter("GAP_SIZE")).intValue();
		}catch(Exception e)
		{
			nGapSize = 2;		
		}

		try{
			nSpeed = Integer.decode(getParameter("INTERVAL")).intValue();
		}catch(Exception e)
		{
			nSpeed = 100;		
		}

		try{
			// Colours are six hex digits RRGGBB, so FF0000 is red. A missing or malformed value
			// gives black.
			clrBack = new Color(Integer.parseInt(getParameter("COLOR_BACK"), 16));
		}catch(Exception e)
		{
			clrBack = Color.black;		
		}

		try{
			clrOff = new Color(Integer.parseInt(getParameter("COLOR_OFF"), 16));
		}catch(Exception e)
		{
			clrOff = Color.black;		
		}

		try{
			clrOn = new Color(Integer.parseInt(getParameter("COLOR_ON"), 16));
		}catch(Exception e)
		{
			clrOn = Color.black;		
		}

		try{
			// STYLE 1, 2 and 3 map to bold, italic and bold italic; any other number gives plain.
			nFontStyle = Integer.decode(getParameter("STYLE")).intValue();
			if(nFontStyle == 1)
			{
				nFontStyle = Font.BOLD;
			}
			else if(nFontStyle == 2)
			{
				nFontStyle = Font.ITALIC;
			}
			else if(nFontStyle == 3)
			{
				nFontStyle = Font.BOLD+Font.ITALIC;
			}
			else
			{
				nFontStyle = Font.PLAIN;
			}
		}catch(Exception e)
		{
			nFontStyle = Font.PLAIN;		
		}
	}
}
