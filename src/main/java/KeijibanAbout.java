/*
 * Shows an About frame with information labels in one column and a button that asks the applet
 * context to open a web page in the whole browser window. Closing, deactivating or iconifying the
 * frame calls the owner's eraseAbout before disposing of it, so the applet can open a fresh frame
 * on the next long press.
 */
import java.applet.AppletContext;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

class KeijibanAbout extends Frame implements WindowListener, ActionListener
{
	Keijiban owner;
	AppletContext context;

KeijibanAbout(Keijiban k, AppletContext c)
{
    super("About");
    owner  = k;
    context = c;
	// Zero rows with one column stacks the six components vertically, one row each.
	setLayout(new GridLayout(0,1));
	addWindowListener(this);
	
	Label    l1 = new Label("Keijiban Ver1.00");
	Label    l2 = new Label("       Copyright 2001 by Sample Author");
	Label    l4 = new Label("");
	Label    l5 = new Label("URL : http://www.author-home.example/");
	Label    l6 = new Label("Mail : author@mail.example");
	Button b1 = new Button("作者ホームページへ");
	b1.addActionListener(this);
	
	add(l1);
	add(l2);
	add(l4);
	add(l5);
	add(l6);
	add(b1);
}

	public void actionPerformed(ActionEvent e)
	{
       	// The action command defaults to the button's label, so this test matches the button added
       	// in the constructor.
       	if( e.getActionCommand().equals( "作者ホームページへ" ))
		{		
			try{
        		URL url =  new URL("http://www.author-home.example/");
		        // "_top" replaces the whole browser window; any failure here is ignored.
		        context.showDocument(url, "_top");
			}
			catch(Exception ee)
			{
			}
		}
	}

    public void windowClosing(WindowEvent e) { owner.eraseAbout(); setVisible(false); dispose(); }


    public void windowActivated(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {	owner.eraseAbout(); setVisible(false); dispose();}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) { owner.eraseAbout(); setVisible(false); dispose();}
    public void windowOpened(WindowEvent e) {}
}
