/*
 * Builds a form whose title, status text and back command label come from the canvas string table
 * at indexes 73, 74 and 72, then starts the given ServerUploader on a new thread. The form is its
 * own command listener, and showResult moves the canvas to screen 18.
 */
package unnamed;

import com.sonyericsson.erix.ErixMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows the upload progress while worker runs on its own thread, started from the constructor.
 */
public final class ErrorForm extends Form implements CommandListener {

	private ErixMIDlet midlet;
	private StringItem statusItem;
	private Command exitCommand;
	private ServerUploader worker;
	
	public ErrorForm(ServerUploader connector, ErixMIDlet midletRef) {
		super(midletRef.canvas.strings[73]);
		this.worker = connector;
		midlet = midletRef;
		statusItem = new StringItem("", midlet.canvas.strings[74]);
		append(statusItem);
		exitCommand = new Command(midlet.canvas.strings[72], Command.BACK, 1);
		addCommand(exitCommand);
		setCommandListener(this);
		Thread thread = new Thread(worker);
		thread.start();
	}
	
	public final void commandAction(Command command, Displayable displayable) {
		// Any command on this form lands here. The form sets state 3 before it closes the
		// connection, and any exception from close is dropped.
		worker.state = 3;
		try {
			worker.connection.close();
		} catch (Exception e) {
			;
		}
	}
	
	public final void showResult() {
		midlet.canvas.setScreen(18);
	}
	
}
