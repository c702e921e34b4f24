/*
 * Speaks a little-endian UDP request/reply protocol with a networked TV device: it probes for
 * devices, registers a client id, asks for channels, programmes, recordings and positions,
 * prepares a stream whose playlist URL it builds, and sends remote keys. Each public request
 * builds a payload and passes it to sendPacket, which frames it and sends it, by default on a new
 * thread. Replies arrive on one receive loop, where parsePacket checks the frame and dispatches to
 * a process method that decodes fields and reports them to the MagicTVResponseHandler as string
 * maps. Some replies chain further requests, such as channel list to names to programmes, or a
 * power-on key's ack to streamPrepare. connect or initFromString sets the address, port and state
 * that the other requests share with the receive thread.
 */
package com.pelmetro.magictv.android;

import android.content.Intent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MagicTV {

	/**
	 * Port used by the no-argument probeDevices together with the broadcast address.
	 */
	public static final int DEFAULT_PORT = 23456;
	public static final byte STREAMTYPE_TV = 0, STREAMTYPE_RECORDING = 1;
	/**
	 * Quality byte written into the stream prepare request by streamPrepare.
	 */
	public static final byte QUALITY_NORMAL = 66, QUALITY_MAX = 100;
	
	public static final String HOST_BROADCAST = "255.255.255.255", LOGTAG="MTV"; 
		
	/**
	 * First payload byte of every outgoing request; _sendPacket arms a resend timer only when it
	 * equals RETURN_YES.
	 */
	public static final byte RETURN_SPECIAL = -128, RETURN_YES=64, RETURN_NO=0;
	
	/**
	 * Outgoing request codes are written after the payload length; the codes in parsePacket's
	 * switch are matched against the command of incoming packets and passed to the handler as its
	 * opcode argument.
	 */
	public static final short
		KEY_AUDIO=-20146, KEY_SUBTITLE=-20401, KEY_POWEROFF=-28816, KEY_POWERON=-29071,
		OPCODE_KEEPALIVE=0x0202, OPCODE_LOGOFF=0x02FF,
		OPCODE_SENDKEY=0x0004,
		OPCODE_STREAM_PREPARE=0x1008,
		OPCODE_PROBE=0x1004, OPCODE_PROBE_OUT=0x0001,
		OPCODE_REGISTER=0x1003, OPCODE_REGISTER_OUT=0x0002,
		OPCODE_CURRENT_CHANNEL_OUT=0x0209,
		OPCODE_RECORDING_SEEKTO_OUT=0x020E,
		OPCODE_RECORDING_POSITION_OUT=0x020F,
		
		OPCODE_ACK=0x1001,
		OPCODE_ERROR=0x1002,
		OPCODE_CHANNEL_LIST=0x1103,
		OPCODE_CHANNEL_NAMES=0x1104,
		OPCODE_CHANNEL_PROGRAMMES=0x1105,
		OPCODE_CURRENT_CHANNEL=0x1108,
		OPCODE_RECORDING_LIST=0x110A,
		OPCODE_RECORDING_DETAILS=0x110B,
		OPCODE_RECORDING_POSITION=0x110C,
		OPCODE_110F=0x110F;
	
	/**
	 * Set only by a stream prepare reply; while it is null, a current channel reply sends a
	 * power-on key.
	 */
	private URL _playlist;
	/**
	 * Volatile because cleanUp sets it on the caller's thread and the receive loop reads it after
	 * its socket fails.
	 */
	private volatile boolean _cleanUp=false;
	/**
	 * A client id of 0 means not registered; initialized() tests it, and RetryClass never resends
	 * while it is 0.
	 */
	private int _clientid, _channel, _localid, _port;
	/**
	 * Only the most recently armed retry is kept; arming a new one replaces it, and any
	 * well-framed incoming packet clears it.
	 */
	private RetryClass _currentRetry=null;
	private boolean _recordingmode;
	private byte _quality=QUALITY_NORMAL;
	private InetAddress _ia;
	private DatagramSocket _dgs;
	/**
	 * Last key passed to sendKey, which processAckResponse compares against to start streamPrepare
	 * after a power-on.
	 */
	private short _lastkey;
	
	/**
	 * Called on whichever thread runs the receive loop; params hold string fields named per
	 * opcode, or null when a fixed-length reply has the wrong length.
	 */
	public interface MagicTVResponseHandler {
		public void onResponse(short opcode, Map<String, String> params);
	}
		
	private MagicTVResponseHandler _responseHandler;
	/**
	 * Static counter giving each instance the next id, used only in log lines.
	 */
	private static int _globalid=0;
	
	//
	// Constructor
	//
	public MagicTV(MagicTVResponseHandler rh) throws SocketException {
		this(rh, false);
	}
	
	/**
	 * With delayStart true no receive thread is started, and the caller must run manualStart to
	 * get replies.
	 */
	public MagicTV(MagicTVResponseHandler rh, boolean delayStart) throws SocketException {
		_responseHandler=rh;
		_localid=++_globalid;
		Log.i(LOGTAG, "Init: id=" + _localid + " rh=" + rh);
		_dgs=new DatagramSocket();

		if (!delayStart) new Thread(_threadRunnable).start();
	}

	public void manualStart() {
		// Runs the receive loop on the calling thread, so this call only returns once cleanUp ends
		// the loop or no new socket can be opened.
		_threadRunnable.run();
	}
	
	private Runnable _threadRunnable = new Runnable() {

		@Override
		public void run() {
			// Each datagram is read into a fresh 8192-byte buffer, so a longer datagram is cut off
			// and then fails the trailer check in parsePacket.
			for (;;) {
				try {
					// Recv packet
					DatagramPacket dgp=new DatagramPacket(new byte[8192], 8192);
					_dgs.receive(dgp);
					
					Log.i(LOGTAG, "ASSERT: Recv["+_localid+"]");
					
					// Parse incoming packet; a malformed packet is dropped
					try {
						parsePacket(dgp);
					} catch (BufferUnderflowException ex) {
						Log.w(LOGTAG, "Malformed packet: " + ex);
					} catch (IndexOutOfBoundsException ex) {
						Log.w(LOGTAG, "Malformed packet: " + ex);
					} catch (IllegalArgumentException ex) {
						// Also catches NumberFormatException from the model check in
						// processProbeResponse, since it extends IllegalArgumentException.
						Log.w(LOGTAG, "Malformed packet: " + ex);
					} catch (NegativeArraySizeException ex) {
						Log.w(LOGTAG, "Malformed packet: " + ex);
					}
				} catch (IOException ex) {
					// Error - log it
					Log.e(LOGTAG, "Receive Thread", ex);
					Log.i(LOGTAG, "ASSERT: id=" + _localid + " rh=" + _responseHandler);
					
					// Clean up
					if (_cleanUp) {
						Log.e(LOGTAG, "id=" + _localid + " Receive Thread Ended");
						_dgs.close();
						break;
					} else {
						// Socket failed without a clean up request - open a new one
						try {
							Log.i(LOGTAG, "Restart thread");
							_dgs.close();
							_dgs=new DatagramSocket();
						} catch (SocketException e) {
							e.printStackTrace();
							// Without a socket every receive would fail at once; the thread ends.
							break;
						}
					}					
				}
			}			
		}
		
	};
	
	/**
	 * When true each send runs on its own new thread; setUseThread(false) makes sends block the
	 * caller.
	 */
	private boolean _usethread=true;
	
	private void sendPacket(ByteBuffer bb) {
		sendPacket(_ia, _port, bb);
	}
	
	private void sendPacket(final InetAddress ia, final int port, final ByteBuffer bb) {
		if (!_usethread) _sendPacket(ia, port, bb); else
		new Thread() {
			public void run() {
				_sendPacket(ia, port, bb);
			}
		}.start();
	}
	
	private void _sendPacket(InetAddress ia, int port, ByteBuffer bb) {

		// The frame adds 5 bytes: a 4-byte header and a 1-byte 0xaa trailer; a 15-byte keep-alive
		// payload becomes a 20-byte datagram.
		ByteBuffer bb2=ByteBuffer.allocate(bb.capacity()+2+3);
		bb2.order(ByteOrder.LITTLE_ENDIAN);
		bb2.putInt(0x40000055);
		// array() copies the whole backing array whatever the buffer position, so each caller
		// allocates its payload at its exact size.
		bb2.put(bb.array());
		bb2.put((byte)0xaa);
		
		byte[] data=bb2.array();
		try {
			_dgs.send(new DatagramPacket(data, 0, data.length, ia, port));
			// Packets expecting a reply are resent if nothing arrives in time
			if (bb.array()[0] == RETURN_YES) {
				_currentRetry=new RetryClass(bb);
				new Thread(_currentRetry).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resends a request once after 10 seconds when no well-framed packet has arrived since it was
	 * sent; the resend goes through sendPacket and so may arm another timer.
	 */
	private class RetryClass implements Runnable {

		ByteBuffer _bb;
		public RetryClass(ByteBuffer bb) {
			_bb=bb;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(10000);
				// The identity test makes a timer stale as soon as a newer request is sent or a
				// reply clears _currentRetry.
				if (!_cleanUp && _clientid != 0 && _currentRetry == this) {
					Log.i(MagicTV.LOGTAG, "Packet lost, send again");
					// The resend goes to the connected address and port, not the address of the
					// first send.
					sendPacket(_bb);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * A packet must be at least 5 bytes, end in 0xaa, start with header 0x80000055, then skip a
	 * byte and carry a short length that fits in what follows; returns true only when a known
	 * command was dispatched.
	 */
	private boolean parsePacket(DatagramPacket dgp) throws IOException {// Valid packet
		if (dgp.getLength() >= 5) {
			byte bBytes[]=dgp.getData();
			int len=dgp.getLength();
			if (bBytes[dgp.getLength()-1] != (byte)0xaa) {
				// No ending packet found. Data may contain more than 1 packet or error
				Log.i(LOGTAG, "Warning - not ending with AA - possibly more than 1 packets - " + bBytes[dgp.getLength()-1] + " - " + dgp.getLength());
				// Dump
				StringBuffer sb=new StringBuffer();
				// Hex dump in rows of 16 bytes so multi-packet datagrams can be inspected in the
				// log.
				for (int i=0; i<len; i+=16) {
					sb.setLength(0);
					for (int j=0; j<16 && i+j<len; j++)
						sb.append(String.format("%02x ", bBytes[i+j]));
					Log.i(LOGTAG, sb.toString());
				}
			} else {
				// Check for Header
				ByteBuffer bb=ByteBuffer.wrap(bBytes);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				if (bb.getInt() != 0x80000055) Log.i(LOGTAG, "Error - bad header");
				else {
					// Skip unused byte
					bb.get();
					// Check validity
					int len2=bb.getShort();
					// A short above 0x7fff reads as negative and is rejected; for a 20-byte
					// datagram the position is 7 here, so len2 may be at most 13.
					if (len2 < 0 || len2 > len-bb.position()) {
						Log.i(LOGTAG, "Error - bad length");
						return false;
					}
					// Limiting the buffer to the declared length makes any process method that
					// over-reads throw BufferUnderflowException, which the receive loop drops as
					// malformed.
					bb.limit(bb.position()+len2);
					
					short cmd=bb.getShort();
					
					// Cleared before dispatch, so any well-framed packet, even one with an unknown
					// command, cancels the pending resend.
					_currentRetry=null;
					
					switch (cmd) {
					case OPCODE_ACK:				processAckResponse(bb); break;
					case OPCODE_ERROR:			processErrorResponse(bb); break;
					case OPCODE_REGISTER:			processRegisterResponse(bb); break;
					case OPCODE_PROBE:				processProbeResponse(bb, dgp); break;
					case OPCODE_STREAM_PREPARE:	processStreamPrepareResponse(bb); break;
					case OPCODE_CHANNEL_LIST:	processChannelListResponse(bb); break;
					case OPCODE_CHANNEL_NAMES:	processChannelNamesResponse(bb); break;
					case OPCODE_CHANNEL_PROGRAMMES:	processChannelProgrammesResponse(bb); break;
					case OPCODE_CURRENT_CHANNEL:	processCurrentChannelResponse(bb); break;
					case OPCODE_RECORDING_LIST:	processRecordingListResponse(bb); break;
					case OPCODE_RECORDING_DETAILS:	processRecordingNamesResponse(bb); break;
					case OPCODE_RECORDING_POSITION:		processRecordingPositionResponse(bb); break;
						
					default:
						Log.w(LOGTAG, "Unknown cmd: " + Integer.toHexString(cmd));
						return false;
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads a nested length, a 16-byte model, a zero-ended name inside a 32-byte field, a
	 * zero-ended version and a 16-byte id that ends 4 bytes before the limit; only qualifying
	 * devices are reported.
	 */
	private boolean processProbeResponse(ByteBuffer bb, DatagramPacket dgp) throws IOException {
		
		try {
			int len=bb.getShort();
			bb.limit(bb.position()+len);
			byte bBuffer[]=new byte[32];
			bb.get(bBuffer, 0, 16);
			// Trim drops padding, including zero bytes, from the fixed 16-byte model field.
			String model=new String(bBuffer, 0, 16, "UTF-8").trim();
			
			// Device Name
			int i=0;
			while ((bBuffer[i]=bb.get()) != 0) i++;
			String name=new String(bBuffer, 0, i, "UTF-8");
			
			// Version
			bb.position(bb.position()+32-i-1);
			i=0;
			while ((bBuffer[i]=bb.get()) != 0) i++;
			String version=new String(bBuffer, 0, i, "UTF-8");
			
			// ID (16 bytes, ending 4 bytes before the limit)
			Log.i(LOGTAG, "Probe: name=" + name + " [" + model + " " + version + "]");
			bb.position(bb.limit()-20);
			bb.get(bBuffer, 0, 16);
			StringBuffer sb=new StringBuffer();
			// The 16 id bytes become 32 lowercase hex characters.
			for (i=0; i<16; i++)
				sb.append(String.format("%02x", bBuffer[i]));					
			
			HashMap<String, String> hm=new HashMap<String, String>();
			hm.put("ip", dgp.getAddress().getHostAddress());
			hm.put("port", Integer.toString(dgp.getPort()));
			hm.put("name", name);
			hm.put("model", model);
			hm.put("version", version);
			hm.put("id", sb.toString());
			
			// The fourth model character must parse as a digit of at least 7: MTV7 is reported,
			// MTV5 only logged; a shorter or non-numeric model throws and the packet is dropped as
			// malformed.
			if (model.startsWith("MTV") && Integer.parseInt(model.substring(3,4)) >= 7) {
				Log.i(LOGTAG, "Probed: " + name + " (" + model + ") V" + version);				
				_responseHandler.onResponse(OPCODE_PROBE,  hm);
			} else {
				Log.i(LOGTAG, "Ignore device model " + model);
			}
				
			return true;
		} catch (UnsupportedEncodingException e) {
			// Never
		}
		return false;
	}

	public void probeDevices() throws UnknownHostException {
		probeDevices(HOST_BROADCAST, DEFAULT_PORT);
	}
	
	/**
	 * Sent to the given address instead of the connected one; with client id still 0 a lost probe
	 * is never resent.
	 */
	public void probeDevices(String host, int port) throws UnknownHostException {
		InetAddress ia=InetAddress.getByName(host);
		// Build probe request
		ByteBuffer bb=ByteBuffer.allocate(7);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		bb.put(RETURN_YES);
		bb.putShort((short)0x0004);
		bb.putShort(OPCODE_PROBE_OUT);
		bb.putShort((short)0x0000);
		
		sendPacket(ia, port, bb);
	}
	
	/**
	 * A successful reply gives the handler an empty map; the new client id is read through
	 * getClientID.
	 */
	private boolean processRegisterResponse(ByteBuffer bb) throws IOException {
		short len=bb.getShort();
		// Only the first 4 of the 8 payload bytes are read, as the client id.
		if (len != 8) {
			Log.e(LOGTAG, "Register: Bad length (expect 8, received " + len + ")");
			_responseHandler.onResponse(OPCODE_REGISTER, null);
			return false;
		}
		_clientid=bb.getInt();
		Log.i(LOGTAG, "Register: Client ID=" + _clientid);
		
		_responseHandler.onResponse(OPCODE_REGISTER,  new HashMap<String, String>());
		return true;
	}

	/**
	 * Resets client id, channel, mode and playlist, so initialized() stays false until a register
	 * reply arrives.
	 */
	public void connect(String host, int port) throws UnknownHostException {
		// Re-init instance vars
		_ia=InetAddress.getByName(host);
		_port=port;
		_clientid=0;
		_channel=0;
		_recordingmode=false;
		_playlist=null;
		// Send connect
		ByteBuffer bb=ByteBuffer.allocate(44);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		bb.put(RETURN_SPECIAL);							// 80
		// The length field counts every byte after itself: 44 minus the flag and the length field
		// gives 41, the same rule as in the other requests.
		bb.putShort((short)41);
		bb.putShort(OPCODE_REGISTER_OUT);
		bb.putShort((short)37);
		bb.putShort((short)0);
		
		bb.putInt(0x014001e0);
		bb.putInt(0x2e322e34);
		bb.putInt(0x00000031);
		bb.putInt(0x53fa42fe);
		bb.putInt(0xf0ea5520);
		bb.putInt(0x996da652);
		bb.putInt(0xf1957120);
		bb.putInt(0xdf696863);
		bb.putShort((short)-12849);
		bb.put((byte)0x4e);
		
		sendPacket(bb);
	}
	
	/**
	 * Reads a nested length, the failed request's opcode, one skipped byte and a UTF-8 message
	 * filling the rest of the limit.
	 */
	private boolean processErrorResponse(ByteBuffer bb) throws IOException {
		try {
			short len=bb.getShort();
			bb.limit(bb.position()+len);

			short cmd=bb.getShort();
			// Skip 00
			bb.get();
			
			String msg;
			
			byte b[]=new byte[bb.limit()-bb.position()];
			bb.get(b);
			msg=new String(b, "UTF-8").trim();
			
			// A failed current channel request is not reported; it sends power-on instead, whose
			// ack then starts streamPrepare.
			if (cmd == OPCODE_CURRENT_CHANNEL_OUT) {
				Log.i(LOGTAG, "Error: 0x0209 - " + msg);
				// Power up
				sendKey(KEY_POWERON);
			} else {
				Log.e(LOGTAG, String.format("Error: 0x%04x - %s", cmd, msg));
				HashMap<String, String> hm=new HashMap<String, String>(1);
				hm.put("cmd", Integer.toHexString(cmd));
				hm.put("msg", msg);
				_responseHandler.onResponse(OPCODE_ERROR, hm);	
			}
			
			return true;

		} catch (UnsupportedEncodingException e) {
			// Never
		}
		return false;
	}
	
	/**
	 * Six bytes: a stream type, a skipped byte and a 4-byte channel or recording id, stored as the
	 * current channel and mode.
	 */
	private boolean processCurrentChannelResponse(ByteBuffer bb) throws IOException {
		short len=bb.getShort();
		if (len != 6) {
			Log.e(LOGTAG, "CurrentStream: bad length (Expected=6, received=" + len + ")");
			_responseHandler.onResponse(OPCODE_CURRENT_CHANNEL, null);
			return false;
		}
		byte type=bb.get();
		bb.get();	// Skip
		_channel=bb.getInt();
		_recordingmode=(type==STREAMTYPE_RECORDING);
		if (_recordingmode)
			Log.i(LOGTAG, "Current Recording=" + Integer.toHexString(_channel));
		else
			Log.i(LOGTAG, "Current Channel=" + (_channel >> 12) + "-" + (_channel & 0xfff));
		HashMap<String, String> hm=new HashMap<String, String>(1);
		hm.put("channel", Integer.toString(_channel));
		hm.put("recordingmode", Boolean.toString(_recordingmode));
		_responseHandler.onResponse(OPCODE_CURRENT_CHANNEL, hm);
		
		// Power on if no playlist found
		if (_playlist == null) {
			sendKey(KEY_POWERON);
		}
		return true;
	}
	
	/**
	 * Requests follow one layout: flag, length, opcode, client id, a zero int, a data length and
	 * that many data bytes; here the data length is 0.
	 */
	public void getCurrentChannel() {
		ByteBuffer bb=ByteBuffer.allocate(15);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		bb.put(RETURN_YES);
		bb.putShort((short)12);
		bb.putShort(OPCODE_CURRENT_CHANNEL_OUT);
		bb.putInt(_clientid);
		bb.putInt(0);
		bb.putShort((short)0);
		
		sendPacket(bb);
	}
	
	public void keepAlive() {
		ByteBuffer bb=ByteBuffer.allocate(15);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		bb.put(RETURN_NO);							// 0x00
		bb.putShort((short)12);
		bb.putShort(OPCODE_KEEPALIVE);
		bb.putInt(_clientid);
		bb.putInt(0);
		bb.putShort((short)0);
		
		sendPacket(bb);
	}
	
	public void logoff() {
		ByteBuffer bb=ByteBuffer.allocate(15);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		bb.put(RETURN_YES);
		bb.putShort((short)12);
		bb.putShort(OPCODE_LOGOFF);
		bb.putInt(_clientid);
		bb.putInt(0);
		bb.putShort((short)0);
		
		sendPacket(bb);
	}
	
	/**
	 * The two-byte payload names the request being acknowledged, which the handler gets as a
	 * decimal string.
	 */
	private boolean processAckResponse(ByteBuffer bb) throws IOException {
		short len=bb.getShort();
		if (len != 2) {
			System.out.println("Ack: bad length (Expected=2, Received=" + len + ")");
			_responseHandler.onResponse(OPCODE_ACK,  null);
			return false;
		}
		short opcode=bb.getShort();
		Log.i(LOGTAG, "Ack: opcode=" + opcode);
		HashMap<String, String> hm=new HashMap<String, String>(1);
		hm.put("opcode", Short.toString(opcode));
		_responseHandler.onResponse(OPCODE_ACK,  hm);
		
		// Compares against the most recent key sent, not one carried in the ack.
		if (opcode == OPCODE_SENDKEY && _lastkey == KEY_POWERON)	// Need to do StreamPrepare after Power On
			streamPrepare();
		return true;
	}
	
	public void sendKey(short key) {
		ByteBuffer bb=ByteBuffer.allocate(11);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		bb.put(RETURN_YES);
		bb.putShort((short)8);
		bb.putShort(OPCODE_SENDKEY);
		bb.putShort((short)4);
		bb.putShort((short)0x2ad8);
		bb.putShort(key);
		
		// Stored before sending so the ack, which can come back on the receive thread, finds it
		// set.
		_lastkey=key;
		sendPacket(bb);
	}
	
	private boolean processStreamPrepareResponse(ByteBuffer bb) throws IOException {
		try {
			short len=bb.getShort();
			bb.limit(bb.position()+len);
	
			bb.getShort();	// Skip
			
			byte b[]=new byte[16];
			bb.get(b);
			String playlist=new String(b, "UTF-8").trim();
			
			System.out.println("Prepare: playlist=" + playlist);
			HashMap<String, String> hm=new HashMap<String, String>(2);
			_playlist=new URL("http://" + _ia.getHostAddress() + ":" + _port + "/" + playlist);
			hm.put("playlist", playlist);
			hm.put("url", _playlist.toString());
			_responseHandler.onResponse(OPCODE_STREAM_PREPARE, hm);
			return true;
		} catch (UnsupportedEncodingException e) {
			// Never
		}
		return false;
	}
	
	/**
	 * Stores the channel, mode and quality first, because the no-argument form reads them from the
	 * fields.
	 */
	public void streamPrepare(int newChannel, boolean isRecording, byte quality) {
		_channel=newChannel;
		_recordingmode=isRecording;
		_quality=quality;
		streamPrepare();
	}
	
	public void streamPrepare() {
		ByteBuffer bb=ByteBuffer.allocate(23);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		bb.put(RETURN_YES);
		bb.putShort((short)20);
		bb.putShort((short)0x0200);
		bb.putInt(_clientid);
		bb.putInt(0);
		// Data length 8 covers stream type, quality, the 4-byte channel and the closing short.
		bb.putShort((short)8);
		bb.put(_recordingmode ? STREAMTYPE_RECORDING : STREAMTYPE_TV);
		bb.put(_quality);
		bb.putInt(_channel);
		bb.putShort((short)0x0803);
		Log.i(LOGTAG, "ASSERT: StreamPrepare of cid=" + _clientid + " ch=" + _channel);
		sendPacket(bb);			
	}
	
	/**
	 * The payload is a run of 2-byte channel ids; an odd length leaves the last byte unread, and
	 * the ids go straight into a names request.
	 */
	private boolean processChannelListResponse(ByteBuffer bb) throws IOException {
		short len=bb.getShort();
		bb.limit(bb.position()+len);
		len/=2;
		short items[]=new short[len];
		for (int i=0; i<len; i++) items[i]=bb.getShort();
		Log.i(LOGTAG, "ChannelList: channels=" + items.length);
		// Get names too
		getChannelNames(items);
		return true;
	}
	
	public void getChannelList() {
		ByteBuffer bb=ByteBuffer.allocate(19);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		bb.put(RETURN_YES);
		bb.putShort((short)16);
		bb.putShort((short)0x0203);
		bb.putInt(_clientid);
		bb.putInt(0);
		bb.putShort((short)4);
		bb.putInt(0x1ff);
		
		sendPacket(bb);
	}
	
	/**
	 * Entries are a 2-byte channel id followed by a zero-ended name; items is sized len/2 as an
	 * upper bound and trimmed to the entries actually read before the programmes request.
	 */
	private boolean processChannelNamesResponse(ByteBuffer bb) throws IOException {
		short len=bb.getShort();		
		bb.limit(bb.position()+len);
		byte label[]=new byte[200];
		
		HashMap<String, String> hm=new HashMap<String, String>();				
		short items[]=new short[len/2];
		int itemIndex=0;
		while (bb.hasRemaining()) {
			// Channel number
			short cid=bb.getShort();
			items[itemIndex++]=cid;
			// Channel name
			int index=0;
			while ((label[index]=bb.get()) != 0) ++index;
			// The length includes the zero terminator, which trim then removes; names longer than
			// 199 bytes overflow label and the packet is dropped as malformed.
			String str=new String(label, 0, ++index, "UTF-8").trim();
			
			// Tabs become spaces so that every value stays free of tabs.
			hm.put(Short.toString(cid), str.replace('\t', ' '));
		}
		_responseHandler.onResponse(OPCODE_CHANNEL_NAMES, hm);

		// Read Programmes too
		getChannelProgrammes(Arrays.copyOf(items, itemIndex));
		return true;
	}
	
	/**
	 * Uses the stored mode to pick a recording details request for the current id, or a names
	 * request for the channel cut to a short.
	 */
	public void getCurrentChannelInfo() {
		// Check if recording mode
		if (_recordingmode) {
			// Get recording name
			getRecordingNames(new int[] {_channel});
		} else {
			// Use channel name
			getChannelNames(new short[] {(short)(_channel % 0xffff)});
		}
	}
	
	/**
	 * Sends at most 30 ids per packet; 65 ids go out as 30, 30 and 5, and each reply arrives as
	 * its own names packet.
	 */
	private void getChannelNames(short items[]) {
		int index=0, len=items.length;
		while (len-index>0) {
			// Determine how many items in one shot
			int onesize=len-index;
			if (onesize>30) onesize=30;
			// Build
			ByteBuffer bb=ByteBuffer.allocate(15+onesize*2);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			
			bb.put(RETURN_YES);
			bb.putShort((short)(12+onesize*2));
			bb.putShort((short)0x0204);
			bb.putInt(_clientid);
			bb.putInt(0);
			bb.putShort((short)(onesize*2));
			for (int i=0; i<onesize; i++)
				bb.putShort(items[index+i]);
			index+=onesize;
			sendPacket(bb);
		}
	}
	
	/**
	 * Same entry layout as the names reply, with a 500-byte label, ending early at a channel id of
	 * 0.
	 */
	private boolean processChannelProgrammesResponse(ByteBuffer bb) throws IOException {
		short len=bb.getShort();		
		bb.limit(bb.position()+len);
		byte label[]=new byte[500];
		
		HashMap<String, String> hm=new HashMap<String, String>();				
		while (bb.hasRemaining()) {
			// Channel number
			short cid=bb.getShort();
			if (cid == 0) break;
			// Programme name
			int index=0;
			while ((label[index]=bb.get()) != 0) ++index;
			String str=new String(label, 0, ++index, "UTF-8").trim();
			
			hm.put(Short.toString(cid), str.replace('\t', ' '));
		}
		_responseHandler.onResponse(OPCODE_CHANNEL_PROGRAMMES, hm);
		return true;
	}	
	
	/**
	 * Sends every id in one packet without batching, unlike getChannelNames.
	 */
	private void getChannelProgrammes(short items[]) {
		ByteBuffer bb=ByteBuffer.allocate(15+items.length*2);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		bb.put(RETURN_YES);
		bb.putShort((short)(12+items.length*2));
		bb.putShort((short)0x0205);
		bb.putInt(_clientid);
		bb.putInt(0);
		bb.putShort((short)(items.length*2));
		for (short s:items)
			bb.putShort(s);
		sendPacket(bb);
	}
	
	/**
	 * The payload is a run of 4-byte recording ids, passed on to getRecordingNames.
	 */
	private boolean processRecordingListResponse(ByteBuffer bb) throws IOException {
		short len=bb.getShort();
		bb.limit(bb.position()+len);
		len/=4;
		int items[]=new int[len];
		for (int i=0; i<len; i++) items[i]=bb.getInt();
			
		getRecordingNames(items);
		return true;
	}
	
	public void getRecordingList() {
		ByteBuffer bb=ByteBuffer.allocate(15);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		bb.put(RETURN_YES);
		bb.putShort((short)12);
		bb.putShort((short)0x020b);
		bb.putInt(_clientid);
		bb.putInt(0);
		bb.putShort((short)0);
		sendPacket(bb);
	}
	
	/**
	 * Each entry holds id, timestamp, running length, a counted name, a channel id, a counted
	 * station name and 0x34 further bytes that are skipped; each counted string includes its
	 * terminator, hence strlength-1.
	 */
	private boolean processRecordingNamesResponse(ByteBuffer bb) throws IOException {
		short len=bb.getShort();		
		bb.limit(bb.position()+len);
		byte label[]=new byte[200];
		
		HashMap<String, String> hm=new HashMap<String, String>();				
		while (bb.hasRemaining()) {
			// Recording number
			int cid=bb.getInt();
			// Timestamp
			int ts=bb.getInt();
			// Running Length
			int runlength=bb.getInt();			
			// Recording name
			short strlength=bb.getShort();
			// Extract String
			bb.get(label, 0, strlength);							
			String programme=(strlength==0?"N/A":new String(label, 0, strlength-1, "UTF-8"));
			
			// Channel ID
			short chid=bb.getShort();
			// Channel name
			strlength=bb.getShort();
			// Extract String
			bb.get(label, 0, strlength);
			String station=(strlength==0?"N/A":new String(label, 0, strlength-1, "UTF-8"));
			
			bb.position(bb.position()+0x34);
			
			// Value is five tab-separated fields, timestamp, length, programme, channel id and
			// station, e.g. 1000 tab 3600 tab News tab 5 tab Local; tabs inside names became
			// spaces so the split stays at five.
			hm.put(Integer.toString(cid), Integer.toString(ts) + "\t" + runlength + "\t" + programme.replace('\t', ' ') + "\t" + Short.toString(chid) + "\t" + station.replace('\t', ' '));
		}
		
		_responseHandler.onResponse(OPCODE_RECORDING_DETAILS, hm);
		return true;
	}
	
	/**
	 * Batches like getChannelNames, 30 ids per packet, but with 4-byte ids.
	 */
	private void getRecordingNames(int items[]) {
		int index=0, len=items.length;
		while (len-index>0) {
			// Determine how many items in one shot
			int onesize=len-index;
			if (onesize>30) onesize=30;
			// Build
			ByteBuffer bb=ByteBuffer.allocate(15+onesize*4);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			
			bb.put(RETURN_YES);
			bb.putShort((short)(12+onesize*4));
			bb.putShort((short)0x020c);
			bb.putInt(_clientid);
			bb.putInt(0);
			bb.putShort((short)(onesize*4));
			for (int i=0; i<onesize; i++)
				bb.putInt(items[index+i]);
			index+=onesize;
			sendPacket(bb);
		}
	}
	
	/**
	 * The 4-byte payload is the current position, reported as a decimal string.
	 */
	private boolean processRecordingPositionResponse(ByteBuffer bb) throws IOException {
		short len=bb.getShort();
		if (len != 4) {
			System.out.println("RecordingPosition: bad length (Expected=4, Received=" + len + ")");
			_responseHandler.onResponse(OPCODE_RECORDING_POSITION,  null);
			return false;
		}
		int pos=bb.getInt();
		HashMap<String, String> hm=new HashMap<String, String>(1);
		hm.put("position", Integer.toString(pos));
		_responseHandler.onResponse(OPCODE_RECORDING_POSITION,  hm);
		return true;
	}
	
	public void getRecordingPosition() {
		ByteBuffer bb=ByteBuffer.allocate(15);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		bb.put(RETURN_YES);
		bb.putShort((short)12);
		bb.putShort(OPCODE_RECORDING_POSITION_OUT);
		bb.putInt(_clientid);
		bb.putInt(0);
		bb.putShort((short)0);
		
		sendPacket(bb);
	}
	
	public void seekToPosition(int pos) {
		ByteBuffer bb=ByteBuffer.allocate(19);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		bb.put(RETURN_YES);
		bb.putShort((short)16);
		bb.putShort(OPCODE_RECORDING_SEEKTO_OUT);
		bb.putInt(_clientid);
		bb.putInt(0);
		bb.putShort((short)4);
		bb.putInt(pos);
		
		sendPacket(bb);
	}
	
	public boolean initialized() {
		return (_clientid != 0);
	}
	
	/**
	 * Clears channel and mode only; the client id, address and playlist stay.
	 */
	public void reset() {
		_channel=0; _recordingmode=false;
	}
	
	public void cleanUp() {
		Log.i(LOGTAG, "cleanUp");
		// The flag is set before closing so the receive loop, whose receive fails on the closed
		// socket, exits instead of opening a new socket.
		_cleanUp=true;
		_dgs.close();
	}
	
	public int getClientID() { return _clientid; }
	public int getChannel() { return _channel; }
	public boolean isRecordingMode() { return _recordingmode; }
	public void setChannel(int channel, boolean isRecording) {
		// Channels 0 and -1 fall back to 11
		_channel=(channel == 0 || channel == -1 ? 11 : channel);
		_recordingmode=isRecording;
	}
	public String getPlaylist() { return (_playlist != null ? _playlist.toString() : null); }
	
	public byte getQuality() { return _quality; }
	public void setQuality(byte quality) { _quality=quality; }
	
	public void setData(int clientid, short channel, boolean isRecording) {
		_clientid=clientid;
		_channel=channel;
		_recordingmode=isRecording;
	}
	
	public String toString() {
		return _ia.getHostAddress() + "|" + _port + "|" + _clientid + "|" + _channel + "|" + _recordingmode;
	}
	
	public void initFromString(String s) throws UnknownHostException {
		String v[]=s.split("\\|");
		// Any field count other than five is rejected before any field is changed.
		if (v.length != 5) throw new InvalidParameterException("Wrong protocol");
		_ia=InetAddress.getByName(v[0]);
		_port=Integer.parseInt(v[1]);
		_clientid=Integer.parseInt(v[2]);
		_channel=Integer.parseInt(v[3]);
		_recordingmode=Boolean.parseBoolean(v[4]);
	}
	
	public void writeToIntent(Intent i) {
		i.putExtra("mtv_args", this.toString());
	}

	/**
	 * The address is parsed first, so an unknown host leaves every field as it was.
	 */
	public void readFromIntent(Intent i) {
		try {
			initFromString(i.getStringExtra("mtv_args"));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	public void setUseThread(boolean yn) {
		_usethread=yn;
	}

	
}
