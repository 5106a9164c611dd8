/*
 * Exercises the Keijiban scrolling board through a fake host and checks painting, mouse handling,
 * the About window, thread shutdown and parameter parsing. start() builds a proxy that acts as
 * both AppletStub and AppletContext. It places the applet in a displayable but hidden Frame and
 * calls init(), recording every applet so stop() can destroy it after each test. paint() renders
 * frames into an off-screen image that leftmostColumn() scans, while dispatch(), mouse() and
 * longPress() feed events through the event dispatch thread. waitUntil() polls fields that the
 * applet's own thread changes.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Drives Keijiban as its host does: a stub hands in the parameters and the AppletContext, the
 * applet sits in a displayable Frame, and init() and destroy() are called. Needs a display.
 */
class KeijibanTest
{
	/**
	 * Every applet start() creates, so stop() can destroy each one even when a test fails midway.
	 */
	List<Keijiban> applets = new ArrayList<>();
	List<Object[]> shown = new ArrayList<>();		// showDocument calls: URL, target

	// TEXT is "I" unless the params, given as name and value pairs, say otherwise.
	Keijiban start(String... params)
	{
		Map<String, String> map = new HashMap<>();
		// Seeded before the pairs so they can overwrite it; a pair with a null value makes
		// getParameter return null, as for a missing parameter.
		map.put("TEXT", "I");
		// Reads name and value two at a time; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name.
		for(int i = 0; i < params.length; i += 2)
		{
			map.put(params[i], params[i + 1]);
		}
		// One proxy implements both interfaces, so getAppletContext can return the proxy itself
		// and showDocument lands in the same handler.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AppletStub.class, AppletContext.class },
			(proxy, method, args) -> {
				switch(method.getName())
				{
					case "getParameter": return map.get(args[0]);
					case "getAppletContext": return proxy;
					case "showDocument": shown.add(args); return null;
					case "isActive": return true;
					// A null result from an unlisted method with a primitive return type would
					// throw NullPointerException on unboxing.
					default: return null;
				}
			});
		Keijiban applet = new Keijiban();
		applet.setStub((AppletStub)host);
		Frame frame = new Frame();
		frame.setLayout(null);
		frame.add(applet);
		// These bounds match the 300 by 100 image paint() draws into, so pixel columns agree.
		applet.setBounds(0, 0, 300, 100);
		// Creates the native peers so the applet is displayable before init() without the window
		// being shown.
		frame.addNotify();
		applets.add(applet);
		applet.init();
		return applet;
	}

	@AfterEach
	void stop() throws Exception
	{
		for(Keijiban applet : applets)
		{
			applet.destroy();
		}
		// Disposing every window, About windows included, on the event thread keeps them from
		// leaking into the next test.
		EventQueue.invokeAndWait(() -> {
			for(Window w : Window.getWindows())
			{
				w.dispose();
			}
		});
	}

	// Paints the given number of frames and returns the last one as the screen shows it.
	BufferedImage paint(Keijiban applet, int frames)
	{
		BufferedImage screen = new BufferedImage(300, 100, BufferedImage.TYPE_INT_RGB);
		for(int i = 0; i < frames; i++)
		{
			// All frames draw onto the same image, so later frames overdraw earlier ones.
			applet.paint(screen.getGraphics());
		}
		return screen;
	}

	// The leftmost dot column (pitch 5) holding the color, or -1.
	int leftmostColumn(BufferedImage screen, Color color)
	{
		for(int x = 0; x < screen.getWidth(); x++)
		{
			for(int y = 0; y < screen.getHeight(); y++)
			{
				// Divides by the 5-pixel dot pitch; a hit at x = 137 gives column 27.
				if(screen.getRGB(x, y) == color.getRGB()) return x / 5;
			}
		}
		return -1;
	}

	// Hands the event over on the event dispatch thread, as the host does.
	void dispatch(Component target, AWTEvent event) throws Exception
	{
		EventQueue.invokeAndWait(() -> target.dispatchEvent(event));
	}

	void mouse(Keijiban applet, int id) throws Exception
	{
		// The point (5, 5) lies inside the applet; click count 1, no modifiers.
		dispatch(applet, new MouseEvent(applet, id, System.currentTimeMillis(), 0, 5, 5, 1, false,
			MouseEvent.BUTTON1));
	}

	void longPress(Keijiban applet) throws Exception
	{
		mouse(applet, MouseEvent.MOUSE_PRESSED);
		// Holding the press for 1100 ms is what these tests treat as a long press.
		Thread.sleep(1100);
		mouse(applet, MouseEvent.MOUSE_RELEASED);
	}

	void waitUntil(BooleanSupplier condition) throws Exception
	{
		// Polls up to 200 times at 10 ms, about two seconds, then asserts so a timeout fails
		// rather than passing silently.
		for(int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	long aboutWindowsShowing()
	{
		// Counts only KeijibanAbout windows that are showing, so a closed one drops out.
		return List.of(Window.getWindows()).stream().filter(w -> w instanceof KeijibanAbout && w.isShowing()).count();
	}

	@Test
	void boardScrollsTextOneColumnPerFrameInOnColorAndRestarts()
	{
		Keijiban applet = start("INTERVAL", "100000", "COLOR_BACK", "0000FF", "COLOR_OFF", "00FF00",
			"COLOR_ON", "FF0000");
		// 300 px at a pitch of 5 (CIRCLE_SIZE 3 + GAP_SIZE 2) give 60 columns.
		BufferedImage first = paint(applet, 1);
		assertEquals(-1, leftmostColumn(first, Color.RED), "the text starts past the right edge");
		assertEquals(Color.GREEN.getRGB(), first.getRGB(1, 1), "an OFF dot");
		assertEquals(Color.BLUE.getRGB(), first.getRGB(4, 4), "the background between dots");

		// By now 31 frames have been painted; the wide bounds allow for where the glyph's first
		// lit dot falls.
		int column = leftmostColumn(paint(applet, 30), Color.RED);
		assertTrue(column > 25 && column < 35, "column " + column);
		// One more frame must move the text exactly one column left.
		assertEquals(column - 1, leftmostColumn(paint(applet, 1), Color.RED));

		// Frames until restart: 60 board columns plus the text width plus one, less the frames
		// already counted in nCount.
		int framesLeft = 60 + applet.nWidthOfText + 1 - applet.nCount;
		assertEquals(-1, leftmostColumn(paint(applet, framesLeft - 1), Color.RED), "the text has left");
		assertNotEquals(0, applet.nCount);
		paint(applet, 1);
		// The final frame wraps nCount to 0, restarting the text.
		assertEquals(0, applet.nCount);
	}

	@Test
	void clickPausesTheBoardAndASecondClickResumesIt() throws Exception
	{
		Keijiban applet = start("INTERVAL", "10");
		applet.getParent().setVisible(true);
		waitUntil(() -> applet.nCount > 2);
		mouse(applet, MouseEvent.MOUSE_PRESSED);
		mouse(applet, MouseEvent.MOUSE_RELEASED);
		// Lets a frame already under way finish before the paused count is read.
		Thread.sleep(100);
		int paused = applet.nCount;
		Thread.sleep(300);
		assertEquals(paused, applet.nCount);

		mouse(applet, MouseEvent.MOUSE_PRESSED);
		mouse(applet, MouseEvent.MOUSE_RELEASED);
		waitUntil(() -> applet.nCount != paused);
		assertNull(applet.abt, "a short press opens no About window");
	}

	@Test
	void longPressOpensOneAboutWindowAtATime() throws Exception
	{
		Keijiban applet = start();
		longPress(applet);
		KeijibanAbout about = applet.abt;
		assertEquals(1, aboutWindowsShowing());
		longPress(applet);
		assertEquals(1, aboutWindowsShowing());
		assertSame(about, applet.abt);

		// Dispatching WINDOW_CLOSING must hide the window, so the next long press builds a new
		// one.
		dispatch(about, new WindowEvent(about, WindowEvent.WINDOW_CLOSING));
		assertEquals(0, aboutWindowsShowing());
		longPress(applet);
		assertEquals(1, aboutWindowsShowing());
		assertNotSame(about, applet.abt);
	}

	@Test
	void aboutNoneKeepsTheAboutWindowClosed() throws Exception
	{
		Keijiban applet = start("ABOUT", "NONE");
		longPress(applet);
		assertEquals(0, aboutWindowsShowing());
	}

	@Test
	void aboutButtonAsksTheHostToShowTheAuthorsPage() throws Exception
	{
		Keijiban applet = start();
		longPress(applet);
		Button button = (Button)List.of(applet.abt.getComponents()).stream()
			.filter(c -> c instanceof Button).findFirst().get();
		dispatch(button, new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
		assertEquals(1, shown.size());
		assertEquals("http://www.author-home.example/", shown.get(0)[0].toString());
		// The page is expected in the host's top-level frame.
		assertEquals("_top", shown.get(0)[1]);
	}

	@Test
	void destroyEndsTheRedrawThread() throws Exception
	{
		Keijiban applet = start("INTERVAL", "10");
		assertTrue(applet.t.isAlive());
		applet.destroy();
		// A timed join makes a thread that outlives destroy() fail the assertion instead of
		// hanging the run.
		applet.t.join(2000);
		assertFalse(applet.t.isAlive());
	}

	@Test
	void numbersTakeDecimalOrHexAndColorsHexWithBadOrMissingValuesFallingBack()
	{
		Keijiban applet = start("FONT_SIZE", "0x14", "CIRCLE_SIZE", "4", "GAP_SIZE", "x",
			"COLOR_ON", "FF0000", "COLOR_OFF", "#00FF00");
		// 0x14 is 20. GAP_SIZE "x" falls back to 2, the missing INTERVAL to 100, and the
		// #-prefixed COLOR_OFF and missing COLOR_BACK to black.
		assertEquals(20, applet.fnt.getSize());
		assertEquals(4, applet.nCircleSize);
		assertEquals(2, applet.nGapSize);
		assertEquals(100, applet.nSpeed);
		assertEquals(Color.RED, applet.clrOn);
		assertEquals(Color.BLACK, applet.clrOff);
		assertEquals(Color.BLACK, applet.clrBack);
	}

	@Test
	void textEscapesAndBadEscapesLeaveTheTextAsTyped()
	{
		assertEquals("A\\B\u3042", start("TEXT", "A\\\\B\\u3042").strText);
		assertEquals("AB\\", start("TEXT", "AB\\").strText);
		assertEquals("\\uZZZZ!", start("TEXT", "\\uZZZZ!").strText);
		assertEquals("", start("TEXT", null).strText, "a missing TEXT");
		Keijiban empty = start("TEXT", "", "INTERVAL", "100000", "COLOR_ON", "FF0000");
		// Forty frames of an empty text light no ON dot.
		assertEquals(-1, leftmostColumn(paint(empty, 40), Color.RED), "an empty board");
	}

	@Test
	void styleSelectsBoldItalicOrPlain()
	{
		assertEquals(Font.BOLD, start("STYLE", "1").fnt.getStyle());
		assertEquals(Font.ITALIC, start("STYLE", "2").fnt.getStyle());
		assertEquals(Font.BOLD + Font.ITALIC, start("STYLE", "3").fnt.getStyle());
		// STYLE 4 falls outside bold and italic and gives a plain font.
		assertEquals(Font.PLAIN, start("STYLE", "4").fnt.getStyle());
	}
}
