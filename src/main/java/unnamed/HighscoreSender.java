package unnamed;

import com.sonyericsson.erix.ErixMIDlet;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class HighscoreSender implements Runnable, CommandListener 
{
	//is a cant_interrupt status
	public int state = 1;
	public int lastState = state;
	
	public final String version = "11";
	
	//id used as of now..
	public static String deviceModel = "Z1010";
	
	private ErixMIDlet midlet;
	
	public HttpConnection connection;
	
	private final int retryLimit = 10;
	
	public String position;
	public String deviceId;
	
	public String loginInfo;
	public String helpInfo;
	
	//string version of the body
	public String body;
	
	private String userAgent;
	
	private String lineSeparator = "\f";
	
	//server url ..
	private final String serverUrl;
	
	
	public HighscoreSender(ErixMIDlet midlet)
	{
		userAgent = null;
		
		this.midlet = midlet;
		
		//get the server url from the jad file, for sending scores to the server.
		serverUrl = midlet.getAppProperty("URL");
			
	}
	
	//run method - it should be run only once - after intializing in a separte thread
	public void run()
	{
		lastState = state;
		state = 1;
		state = sendScores();
		System.out.println(" Send scores .. done..");
	
		midlet.canvas.scoreScreen.onScoresSent();
	}
	
	public void commandAction(Command c, Displayable d)
	{
		this.state = 3;
		try
		{
			this.connection.close();
		}
		catch(Exception ignore)
		{
			
		}
	}
	

	//method to send the scores
	public int sendScores()
	{
		int returnValue = 0;
		
		DataOutputStream dout = null;
		InputStream in = null;
		try
		{	
					try
					{
						//get the user agent string details 
						userAgent = System.getProperty("microedition.platform");
						
						if(userAgent == null)
						{
							//this is not running on an actual device, set it to Z1010 by default
							userAgent = "SonyEricssonZ1010/R101";
						}
					
						HighscoreSender.deviceModel = ErixMIDlet.split(this.userAgent,"/")[0];
						
						HighscoreSender.deviceModel = HighscoreSender.deviceModel.substring(12);
						
						//open the connection
						this.connection = (HttpConnection) Connector.open(this.serverUrl);
					
						this.connection.setRequestMethod(HttpConnection.POST);
						this.connection.setRequestProperty("Content-Type", "text/plain");
						this.connection.setRequestProperty("User-Agent", this.userAgent);
						this.connection.setRequestProperty("Content-Language", midlet.texts[88]);				
						
										
						
						dout = new DataOutputStream(this.connection.openOutputStream());
						
						byte[] btmp = null;
						byte[] currentScore = null;
						byte[] pairs = null;
						byte[] body = null;

						
						//pairs that have to be appended to body
						String name = null;
						String score = null;
						String delta = null;
						String length = null;
						
						byte[] packet = new byte[400];
						int count = 0;
						int i = 0;
						int k = 0;
						//store the n pairs, stopping on a cancel request
						for(i = 0; i < midlet.scores.length && this.state != 3; i++)
						{
							//skip empty score slots
							if(midlet.scores[i] != 0)
							{
								//make the pairs
								name = midlet.names[i].toString();
								name = "n" + i + "=".concat(name);
								
								delta = new Byte((byte)(midlet.deltas[i] + 1)).toString();
								delta = "d"+ i + "=".concat(delta);
								
								length = new Byte((byte)midlet.lengths[i]).toString();
								length = "l" + i + "=".concat(length);
								
								score = Long.toString(midlet.scores[i]);
								score = "s" + i + "=".concat(score);
								
								btmp = encodeFields(name,delta,length,score);
								//copy into the pair byte[]
								for(int row = 0; row < btmp.length; row++)
								{
									packet[count++] = btmp[row];
								}
								k++;
							}
							btmp = null;
						}//end for(i) 
						//packet has required data upto count
						//make the body
						body = buildBody(packet,count,k);
						//body has the data to send
						if(this.state == 3)
						{
							midlet.modified = 1;
							midlet.serverFlag = true;
							returnValue = 3;						
							return returnValue;
						}
						
						System.out.println(" Send String  : " + body.length + " bytes");
						
						dout.writeUTF(new String(body,"UTF-8"));
						dout.close();
						
						currentScore = null;
						this.body = null;
						
						//check for the cancel request
						if(this.state == 3)
						{
							midlet.modified = 1;
							midlet.serverFlag = true;
							returnValue = 3;						
							return returnValue;
						}
						
						//end if cancel request
						//receive response from the server
						in = this.connection.openInputStream();
						int b =0;
						//get the game session response here
						int response = this.connection.getResponseCode();
						
						System.out.println(" Response  : " + response);
						
						//check for cancel request
						if(this.state == 3)
						{
							midlet.modified = 1;
							midlet.serverFlag = true;
							returnValue = 3;						
							return returnValue;
						}
						
						StringBuffer bodyResponse = new StringBuffer();
						long length1 = 0;
						int iterations = 0;
						length1 = this.connection.getLength();
						
						if(length1 != -1)
						{	
							for(iterations = 0; iterations < length1; iterations++)
							{
								if((b = in.read()) != -1)
								{	
									bodyResponse.append((char)b);	
								}
							}
						}
						//if content length is not set in http headers
						else
						{
							while (((b = in.read()) != -1)) 
				            {	
								long len = in.available();	
				                bodyResponse.append((char)b);             
				            }
						}
						
						
						body = null;
						
						this.body = new String(bodyResponse.toString().getBytes(),"UTF-8");

						bodyResponse = null;
						System.out.println(" Response From Server :" + this.body);
						
						//check for cancel
						if(this.state ==3)
						{
							midlet.modified = 1;
							midlet.serverFlag = true;
							returnValue = 3;						
							return returnValue;
						}
							
						if(response == 200)
						{
							
							//scan the string from the http response
							//find the pos
							int index = this.body.indexOf("pos=");
							int lastIndex = this.body.indexOf(this.lineSeparator,index);
							this.position = this.body.substring(index+4,lastIndex);
							
							//find the device id 
							index = this.body.indexOf("d=");
							lastIndex = this.body.indexOf(this.lineSeparator,index);
							this.deviceId = this.body.substring(index+2,lastIndex);
							
							//find the serial number
							index = this.body.indexOf("srl=");
							lastIndex = this.body.indexOf(this.lineSeparator,index);
							
							midlet.serialNumber = this.body.substring(index+4,lastIndex);
							midlet.saveSerialNumber();
												
						}
						else
						{
							this.position = null;
							this.deviceId = null;
							
							midlet.serialNumber = null;
						}							
						//scan for info for login
						int index  = this.body.indexOf("infLogin=");
						int lastIndex = this.body.indexOf(this.lineSeparator,index);
						loginInfo = this.body.substring(index + 9, lastIndex);
						//scan for info for help
						index = this.body.indexOf("infHelp=");
						lastIndex = this.body.indexOf(this.lineSeparator,index);
						helpInfo = this.body.substring(index + 8, lastIndex);
						
						
						//set the properties
						midlet.setResponseCode(response);
						if(response == 200)
						{
							returnValue = 0;
							//set the modified flag and server flag to false
							midlet.modified = 0;
							midlet.saveStatus((byte) 0);
							midlet.serverFlag = false;
						}
						else if(response == 401)
						{
							returnValue = 2;
							//set the modified flag to true and serverFlag to true
							midlet.modified = 1;
							midlet.saveStatus((byte) 1);
							midlet.serverFlag = true;
						}
						else
						{
							returnValue = 1;
							//set the modified flag to true and serverFlag to true
							midlet.modified = 1;
							midlet.saveStatus((byte) 1);
							midlet.serverFlag = true;
						}	
					}//end of try
					catch(Exception e)
					{
						System.out.println("HST: inner catch block: " + e);
						e.printStackTrace();
						if(this.state == 3)
						{
							returnValue = 3;
						}
						else
						{
							returnValue = 1;
						}
						
						//set the modified flag and server flag to true
						midlet.modified = 1;
						midlet.saveStatus((byte) 1);
						//set the serverFlag to true so that messagebox will be dispalyed when records are added locally
						//or when user selects to send records.
						System.out.println(" After save status ..");
						midlet.serverFlag = true;
						return returnValue;
					}
			
			
		}//end of connection try block
		catch(Exception e)
		{
			System.out.println("Unable to send scores to highscores server "+ e);
			e.printStackTrace();
			if(this.state == 3)
			{
				returnValue = 3;
			}
			else
			{
				returnValue = 1;
			}
			//set the serverflag to true and modified flag to true
			midlet.modified = 1;
			midlet.saveStatus((byte) 1);
			//set the serverFlag to true so that showlistscreen
			//will ask user if inforamtion needs to be sent to the server or not
			midlet.serverFlag = true;
			
		}
		finally
		{
			try
			{
				//close the connections
				if(in != null)
				{
					in.close();
				}
				if(dout != null)
				{
					dout.close();
				}
				if(this.connection != null)
				{
					this.connection.close();
				}
			}
			catch(Exception ignore)
			{
				
			}
		
		}
		return returnValue;
	}
	
	//return an bytes that contain that are to be sent to server
	private byte[] buildBody(byte[] fields,int length, int k)throws UnsupportedEncodingException
	{
		//holds the first four mandatory fields here
		body = new String("");
		//first fields v
		this.body = this.body.concat("v="+this.version + this.lineSeparator);
		//srl
		midlet.loadSerialNumber();
		if(midlet.serialNumber != null)
		{
			this.body = this.body.concat("srl=" + midlet.serialNumber + this.lineSeparator);
		}
		else
		{
			this.body = this.body.concat("srl=" + "\0" + this.lineSeparator);
		}
		//model id
		this.body = this.body.concat("m=" + this.deviceModel + this.lineSeparator);
		//b) game name
		this.body = this.body.concat("gn=" + midlet.getAppProperty("MIDlet-Name")+ this.lineSeparator);
		
		//c) game version
		this.body = this.body.concat("gv=" + midlet.getAppProperty("MIDlet-Version") + this.lineSeparator);
		//d)number of rows
		this.body = this.body.concat("ng=" + Integer.toString(k) + this.lineSeparator);
		//e) user name
		this.body = this.body.concat("usr=" + midlet.userName);
		this.body = this.body + this.lineSeparator;
		//f)password
		this.body = this.body.concat("pwd=" + midlet.password);
		this.body = this.body + this.lineSeparator;
		//g) lang
		this.body = this.body.concat("lang=" + midlet.texts[88]);
		this.body = this.body + this.lineSeparator;
	
		//data about n
		this.body = this.body.concat(new String(fields,0,length,"UTF-8"));
		//end of all data
		//Compute the key value here
		char[] key = computeChecksum();
		//add key pair
		this.body = this.body.concat("key=" + new String(key));
		this.body = this.body  + this.lineSeparator;
		fields = null;
		key = null;
		return this.body.getBytes("UTF-8");
	}
	
	//method that makes pairs of name,delta,length and score
	private byte[] encodeFields(String printabletmpVector1,String delta,String length,String score)throws UnsupportedEncodingException
	{
		byte[] tmp_nm = printabletmpVector1.getBytes("UTF-8");
		byte[] tmp_dl = delta.getBytes("UTF-8");
		byte[] tmp_lg = length.getBytes("UTF-8");
		byte[] tmp_sg = score.getBytes("UTF-8");
		
		//lineSeparator
		byte[] byteSeparator = this.lineSeparator.getBytes("UTF-8");
		
		//Name \f delta \f length \f score \f
		//1+1+1+1 = 4;
		int total = tmp_nm.length + tmp_sg.length + tmp_dl.length + tmp_lg.length + 4; 
		byte[] pair = new byte[total];
		
		int count = 0;
		for(int i = 0; i < tmp_nm.length; i++)
		{
			pair[count++] = tmp_nm[i];
		}
		//1st pair
		pair[count++] = byteSeparator[0];
		
		for(int i= 0; i < tmp_dl.length; i++)
		{
			pair[count++] = tmp_dl[i];
		}
		//2nd pair
		pair[count++] = byteSeparator[0];
		
		for(int i = 0; i < tmp_lg.length; i++)
		{
			pair[count++] = tmp_lg[i];
		}
		//3rd pair
		pair[count++] = byteSeparator[0];
		
		for(int i = 0; i < tmp_sg.length; i++)
		{
			pair[count++] = tmp_sg[i];
		}
		//4th pair
		pair[count++] = byteSeparator[0];
		return pair;
	}
	
	//method for computing the checksum the ascii way.
	private char[] computeChecksum()throws UnsupportedEncodingException
	{
		int checksum = 0;
		byte[] val = null;
		//convert the body to string and get its 
		val = body.getBytes("UTF-8");
		
		//get the checksum from body here

		for(byte b: val)
			checksum += b;
		
		char[] chks = Integer.toString(checksum).toCharArray();

		val = null;
		
		int doublesum = 0;
		
		char[] doublekeys = new char[chks.length * 2];
		
		for(int i = 0; i < chks.length; i++)
		{
			if(chks[i] < '2')
			{
				//add +8
				doublekeys[2 * i] = (char)((int)(chks[i])+8);
				//extra check
				int value = ((int)chks[i] - 48) * 2 + 8;
				doublesum += value;
				doublekeys[2 * i + 1] = chks[i];
			}
			else
			{
				//subtract -2
				doublekeys[2 * i] = (char)((int)(chks[i])-2);	
				//extra check 
				int value  = ((int)chks[i] - 48) * 2 - 2;
				doublesum += value;
				doublekeys[2 * i + 1] = chks[i];
			}
		}
		
		chks = null;
	
		//compute here 
		
		int newDisplayFactor = 0;
		
		chks = Integer.toString(doublesum).toCharArray();
		
		//make the new key and return
		newDisplayFactor = chks.length + doublekeys.length;
		
		char[] modified = null;
		//determine if ther are 3 digits or 2 digits.
		if(doublesum < 100)
		{
			int k = 1;
			//now append a 0 - byte
			modified = new char[newDisplayFactor + 1];
			modified[0] = '0';
			for(int row = 1; row < (chks.length+1); row ++,k++)
			{
				modified[row] = chks[row -1];
			}
			//append the doubledkeys
			for(int row = 0; row < doublekeys.length; row++,k++)
			{
				modified[k] = doublekeys[row];
			}	
		}
		else
		{
			//dont append 0
			modified = new char[newDisplayFactor];
			
			int k = 1;
			
			for(int row = 0; row < (chks.length + 1); row ++,k++)
			{
				modified[row] = chks[row];
			}
			//append the doubledkeys
			for(int row = 0; row < doublekeys.length; row++,k++)
			{
				modified[k] = doublekeys[row];
			}	
		}
		
		return modified;
	}
}
