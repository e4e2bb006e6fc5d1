/*
 * An Android bound service that talks to an engine control unit over a Bluetooth serial socket. It
 * frames request packets, reassembles replies byte by byte and turns each data reply into display
 * strings plus a running fuel-consumption estimate. It can also dump the unit's whole 64 KB memory
 * to a file. Parameter layouts come from per-type .dcfg tables copied from assets to external
 * storage, and tank levels and settings persist in SharedPreferences. Transmit and receive share
 * txBuffer, rxBuffer and protocolState: transmit sets state 1, processIncoming advances it, and
 * decodePacket consumes a finished frame.
 */
package com.example.delco_suite;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.ArrayAdapter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The UI attaches through the LocalBinder returned from onBind. It receives events through the
 * single UiCallback listener, which may be null at any time, so every callback below is
 * null-checked.
 */
public class BTService extends Service{	
	public BTService() {		
	}

	/**
	 * The well-known Bluetooth Serial Port Profile UUID, used for RFCOMM serial links.
	 */
	UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
	BluetoothSocket socket;
	OutputStream outStream;
	InputStream inStream;
	BluetoothAdapter adapter;
	SharedPreferences prefs;
	
	long intervalMs;
	private boolean saveDiag;
			
	/**
	 * Volatile so a value written on one thread is visible on others. disconnect clears it, and
	 * sendPacket refuses to frame anything while it is false.
	 */
	volatile boolean connected = false;
	/**
	 * The MAC address parsed out of the chosen list entry in connect. reconnect reuses it, so it
	 * must have been set by an earlier connect.
	 */
	String deviceAddress = "";
	
	String ecuType;
	/**
	 * Type names derived from the .dcfg file names by copyFirmwareAndList. selectEcuType falls
	 * back to entry 0, so this list must not be empty when that runs.
	 */
	public ArrayList<String> ecuTypes = new ArrayList<String>();
	
	int selectedIndex;
	
	LocalBinder binder = new LocalBinder(this);
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Dropping the listener here keeps callbacks from reaching a UI that has unbound while worker
	 * threads keep running.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		clearListener();
		return super.onUnbind(intent);
	}

	Intent serviceIntent = new Intent();
	
	UiCallback listener;
	
	/**
	 * Receivers are registered before anything else so Bluetooth events are caught from the start.
	 * Settings and tank levels load only when external storage is available and the .dcfg files
	 * could be placed there. Otherwise noStorage is set and fields such as intervalMs keep their
	 * Java defaults.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		// требуется для просмотра результатов сканирования
		registerReceiver(deviceReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		// One receiver instance is registered once per action. onDestroy unregisters it with a
		// single call, which removes all of these registrations.
		registerReceiver(deviceReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		registerReceiver(deviceReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
		registerReceiver(deviceReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		
		// Инициируем адаптер Bluetooth
		adapter= BluetoothAdapter.getDefaultAdapter();
		deviceAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		ecuType = "";
		
		if (!copyFirmwareAndList())
			noStorage = true;		
		else {
			loadSettings();
			fuelType = 'B';
			loadTankSettings();
		}
	}
	
	/**
	 * Order matters: the link is torn down first, then tank levels are persisted and the
	 * diagnostic log is flushed, and the receivers go last.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		disconnect();
		saveTankLevels();
		closeDiagLog();
		unregisterReceiver(stateReceiver);
		unregisterReceiver(deviceReceiver);
	}
	
	ConnectTask connectTask;
	Thread connectThread;	
	
	CountdownTask readTask;
	Thread readThread;
	
	protected final char[] hexDigits = "0123456789ABCDEF".toCharArray();

	/**
	 * Converts cnt bytes starting at start into uppercase hex, two characters each. For example,
	 * {0x0A, 0xF3} gives "0AF3". start + cnt must not exceed the array length.
	 */
	public String bytesToHex(byte[] bytes, int cnt, int start) {
		char[] hexChars = new char[cnt * 2];
		int v;
		
		for ( int j = start; j < cnt + start; j++ ) {
			v = bytes[j] & 0xFF;
			hexChars[(j - start) * 2] = hexDigits[v >>> 4];
			hexChars[(j - start) * 2 + 1] = hexDigits[v & 0x0F];
		}
		
		return new String(hexChars);
	}
	
	public void setListener(UiCallback listener) {
		this.listener = listener;
	}
	
	public void clearListener() {
		listener = null;
	}
	
	/**
	 * The first value that fails to parse aborts the rest, and the later fields keep their
	 * previous values. A decimal comma is accepted. The throttle voltages are scaled by 255/5 onto
	 * a 0–255 reading: 0.7 becomes 35.7 and 4 becomes 204.
	 */
	public void loadSettings() {		
		try {
			intervalMs = Integer.parseInt(prefs.getString("list_ms", "300"));
			saveDiag = prefs.getBoolean("save_diag", false);
			minAdthroat = Float.parseFloat(prefs.getString("MinAdthroat", "0.7").replace(",", "."));		
			minAdthroat = minAdthroat * 255 / 5;		
			maxAdthroat = Float.parseFloat(prefs.getString("MaxAdthroat", "4").replace(",", "."));
			maxAdthroat = maxAdthroat * 255 / 5;
			// The number of raw counts per percent of throttle. With the defaults this is (204 -
			// 35.7) / 100 = 1.683, which decodePacket divides by.
			adthroatRange = (maxAdthroat - minAdthroat) / 100;
			useGas = prefs.getBoolean("UseGas", false);
			gasOctane = Integer.parseInt(prefs.getString("GasOktan", "91"));
			injFlow = Float.parseFloat(prefs.getString("InjFlow", "192").replace(",", "."));
			injFlowGas = Float.parseFloat(prefs.getString("InjFlowGas", "192").replace(",", "."));			
		} catch (NumberFormatException e) {		}
	}
	
	/**
	 * Capacities are text preferences, while current levels are float preferences that default to
	 * a full tank when none has been saved yet.
	 */
	public void loadTankSettings() {
		maxPetrol = Float.parseFloat(prefs.getString("MaxPetrol", "48").replace(",", "."));
		petrolAmount = prefs.getFloat("Fuel", maxPetrol);
		maxGas = Float.parseFloat(prefs.getString("MaxGas", "45").replace(",", "."));
		gasAmount = prefs.getFloat("Gas", maxGas);
	}
	
	/**
	 * apply writes asynchronously, so the save does not block onDestroy.
	 */
	public void saveTankLevels() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("Fuel", petrolAmount);
		editor.putFloat("Gas", gasAmount);
		editor.apply();
	}
	
	/**
	 * Returns null when the preference has never been stored; callers must handle that.
	 */
	public Set getEcuParamSet() {
		return prefs.getStringSet("list_ecuparam", null);
	}
	
	public Set getEcuStateSet() {
		return prefs.getStringSet("list_ecustate", null);
	}
	
	/**
	 * Returns false when external storage is not mounted, when a directory cannot be created, or
	 * when assets cannot be listed. onCreate turns that result into noStorage.
	 */
	public boolean copyFirmwareAndList() {
		AssetManager assetManager = getAssets();
		String[] files = null;			
		String state = Environment.getExternalStorageState();
		
		if (!Environment.MEDIA_MOUNTED.equals(state))
			return false;					
			
		// Only the parent of the temporary path is created; no tmp.tmp file itself is written.
		String tmpFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" 
				+ "DelcoSuite/SavedFirmware" + "/" + "tmp.tmp";
		File testFile = new File(tmpFilePath);		
		if (!testFile.getParentFile().exists())
		    if (!testFile.getParentFile().mkdirs())
		    	return false;
		
		String tmpConfigPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "DelcoSuite/Dcfg/";				
		tmpFilePath = tmpConfigPath + "tmp.tmp";
		testFile = new File(tmpFilePath);
		if (!testFile.getParentFile().exists())
		    if (!testFile.getParentFile().mkdirs())
		    	return false;
			
		try {
			files = assetManager.list("");
		} catch (IOException e) {
			return false;
		}
		

		for (String filename : files) {											
			if (filename.matches(".+\\.dcfg")) {
				File sourceFile = new File(tmpConfigPath + filename);									
				// Existing files are never overwritten, so edited tables on the card survive. A
				// copy that fails with IOException is skipped silently.
				if (!sourceFile.exists()) {
					try {
						InputStream in = assetManager.open(filename);
						File outFile = new File(tmpConfigPath, filename);
						OutputStream out = new FileOutputStream(outFile);
						
						copyStream(in, out);
						
						in.close();
						out.flush();
						out.close();
						
					} catch (IOException e) {
						
					}
				}				
			}
		}
					
		File directory = new File(tmpConfigPath);
		
		for (File f : directory.listFiles()) {
			if (f.getName().matches(".+\\.dcfg")) {
				// Strips the two-character prefix and the ".dcfg" suffix, so "F_ABC.dcfg" and
				// "B_ABC.dcfg" both yield "ABC", and the contains check keeps just one entry.
				String ecuName = f.getName().substring(2, f.getName().length() - 5);
				if(!ecuTypes.contains(ecuName))
					ecuTypes.add(ecuName);
			}
		}
		
		return true;						
	}
	
	private void copyStream(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1) {
	        out.write(buffer, 0, read);
	    }
	}
	
	public void selectEcuType() {		
		String selected = prefs.getString("list_ecutype", "");
		
		// An empty or unknown saved choice falls back to the first discovered type.
		if (selected.compareTo("") == 0)
			selected = ecuTypes.get(0);
		else		
			if (!ecuTypes.contains(selected))
				selected = ecuTypes.get(0);					
		
		// Tables are reloaded only on a real change. Because ecuType starts as "", the first call
		// after onCreate always loads.
		if (selected.compareTo(ecuType) != 0) {		
			ecuType = selected;
			// commit writes synchronously, so the choice is stored before the listener is told to
			// drop its connection state.
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			editor.putString("list_ecutype", ecuType);
			editor.commit();
			if (listener != null)
				listener.onDisconnected();
			loadEcuFiles(ecuType);
		}
	}
	
	/**
	 * Reads the F_ file as the sensor table and the B_ file as the state table, both decoded as
	 * windows-1251 text. The result is true whenever both paths were set, whether or not reading
	 * or parsing succeeded.
	 */
	boolean loadEcuFiles(String ecuType) {
		// ищем файлы для конфигурации
		String fEcuType = "F_" + ecuType + ".dcfg";
		String bEcuType = "B_" + ecuType + ".dcfg";
		AssetManager assetManager = null;
		String[] files = null;
		String line = null;
		String fEcuTypePath = null;
		String bEcuTypePath = null;
		String state = Environment.getExternalStorageState();
	
		
		boolean loaded = false;
		
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			assetManager = getAssets();		
			try {
				files = assetManager.list("");
			} catch (IOException e) {			
				return loaded;
			}
			
			for (String filename : files) {
				if (filename == fEcuType)
					fEcuTypePath = filename;				
				if (filename == bEcuType)
					bEcuTypePath = filename;				
			}	
			
		} else {						
			// With storage mounted, both paths point into the Dcfg directory filled by
			// copyFirmwareAndList.
			fEcuTypePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" 
					+ "DelcoSuite/Dcfg" + "/" + fEcuType;
			bEcuTypePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" 
					+ "DelcoSuite/Dcfg" + "/" + bEcuType;
		}				
							
		ArrayList<String> paramTable = new ArrayList<String>();		
		
		FileInputStream fis = null;
		BufferedReader reader = null;
		
		if ((fEcuTypePath != null) && (bEcuTypePath != null)) {
			try {
				fis = new FileInputStream(fEcuTypePath);
				reader = new BufferedReader(new InputStreamReader(fis, "windows-1251"));				
				line = reader.readLine();			
				
				while (line != null) {					
					paramTable.add(line);
					line = reader.readLine();
				}
				
				parseSensorTable(paramTable);				

			} catch (IOException e) {
				try {
					if (reader != null)
						reader.close();
					if (fis != null)
						fis.close();
				} catch (IOException e1) {
				}				
			}
			finally {
				try {
					if (reader != null)
						reader.close();
					if (fis != null)
						fis.close();
				} catch (IOException e) {
				}
			}
				
			// A fresh list keeps the sensor lines out of the state parse.
			paramTable = new ArrayList<String>();		
			
			try {								
				fis = new FileInputStream(bEcuTypePath);				
				reader = new BufferedReader(new InputStreamReader(fis, "windows-1251"));
				
				line = reader.readLine();

				while (line != null) {					
					paramTable.add(line);
					line = reader.readLine();					
				}
				
				parseStateTable(paramTable);
				
			} catch (IOException e) {
				try {
					if (reader != null)
						reader.close();
					if (fis != null)
						fis.close();
				} catch (IOException e1) {
				}
			}
			finally {
				try {
					if (reader != null)
						reader.close();
					if (fis != null)
						fis.close();
				} catch (IOException e) {
				}
			}			
		
			loaded = true;
		}				
		
		return loaded;
	}
	
	Set bondedDevices;
	ArrayAdapter deviceAdapter;
	
	/**
	 * Each entry has the form "name\naddress". connect relies on that layout to extract the
	 * address after the first newline.
	 */
	public void listBondedDevices() {
		deviceAdapter.clear();
		bondedDevices = adapter.getBondedDevices();
		if (bondedDevices.size() > 0) {
			for (Object object: bondedDevices) {				
				BluetoothDevice device = (BluetoothDevice) object;
				String deviceInfo = device.getName() + "\n" + device.getAddress();
				deviceAdapter.add(deviceInfo);
				if (listener != null)
					listener.addDevice(deviceInfo);
			}
		}
	}
	
	BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);	
	BroadcastReceiver deviceReceiver = new DeviceReceiver(this);
	
	/**
	 * When the adapter is on, the link is always dropped first. With toggle true, the adapter is
	 * switched off only if the "disable_bt" preference is set; with toggle false, it is always
	 * switched off. When the adapter is off, it is switched on regardless of toggle.
	 */
	public void toggleBluetooth(boolean toggle) {
		if (adapter != null) {
			if (adapter.isEnabled()) {
				disconnect();				
				if (toggle) {					
					if (prefs.getBoolean("disable_bt", false))
						adapter.disable();
				}
				else
					adapter.disable();
			}
			else
				adapter.enable();
		}
	}
	
	/**
	 * Bonded devices are listed first so the list shows them before discovery adds any more.
	 */
	public void scanDevices() {
		if (adapter != null)
			if (adapter.isEnabled()) {
				listBondedDevices();
				adapter.startDiscovery();	
			}
	}
	
	/**
	 * index refers to deviceAdapter entries, so the list must have been filled by
	 * listBondedDevices or scanning first.
	 */
	public void connect(int index) {
		selectedIndex = index;
		// Discovery is stopped first because an ongoing scan competes with the new connection for
		// the radio.
		adapter.cancelDiscovery();				
		deviceAddress = ((String) deviceAdapter.getItem(selectedIndex)).substring(((String) deviceAdapter.getItem(selectedIndex)).indexOf("\n") + 1);
		
		// This starts three separate threads: polling, connecting and the read countdown, each
		// with this service as shared state.
		startPolling();
		
		connectTask = new ConnectTask(this);
		connectThread = new Thread(connectTask);
		connectThread.start();		

		readTask = new CountdownTask(this);
		readThread = new Thread(readTask);
		readThread.start();
	}
	
	/**
	 * Repeats connect without reselecting a device and does nothing when no address has been
	 * chosen yet.
	 */
	public void reconnect() {		
		disconnect();
		
		if (deviceAddress != "") {			
			startPolling();
			
			connectTask = new ConnectTask(this);
			connectThread = new Thread(connectTask);
			connectThread.start();		

			readTask = new CountdownTask(this);
			readThread = new Thread(readTask);
			readThread.start();
		}						
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	public void startPolling() {
		Thread pollThread = new Thread(new ConnectThread(this));
		pollThread.start();
	}
	
	/**
	 * Thread fields are nulled before interrupt so that readThread != null checks elsewhere stop
	 * using the old task. Streams and the socket are closed only while connected is true, and
	 * connected is cleared first so sendPacket refuses new packets.
	 */
	public void disconnect() {
		if (readThread != null) {
			readTask.stopCountdown();		
			Thread tmp = readThread;
			readThread = null;
			tmp.interrupt();
		}
		
		if (connectThread != null) {
			Thread tmp = connectThread;
			connectThread = null;
			tmp.interrupt();
		}
		
		if (connected) {
			connected = false;
			
			if (inStream != null) {
				try {
					inStream.close();
				} catch (Exception e) {

				}
				inStream = null;
			}			
			
			if (outStream != null) {				
				try {
					outStream.close();
				} catch (Exception e) {
				}			
				outStream = null;
			}
			
			if(socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					// "Ошибка закрытия сокета"
				}
				socket = null;
			}
		}		
	}

	/**
	 * Returns the local time as an OLE Automation date, in days since 1899-12-30. Milliseconds
	 * plus the zone offset, divided by 86,400,000, give days since 1970, and 25569 shifts that
	 * origin. At epoch 0 in UTC the result is 25569.0.
	 */
	private double currentOleDate() {
		long epoch = System.currentTimeMillis();

		return (epoch + TimeZone.getDefault().getOffset(epoch)) / (1000 * 60 * 60 * 24.0) + 25569;
    }
		
	/**
	 * Any incoming data first halts the read countdown. Bytes are examined only in state 1
	 * (waiting for a reply) or state 2 (collecting one); all other bytes are dropped.
	 */
	public void processIncoming(byte[] buffer, int bufferSize) {
		// Читаем поступающие данные побайтно
		if (readThread != null)
			readTask.stopCountdown();
		
		for ( int i = 0; i < bufferSize; i++) {
			int b = buffer[i] & 0xFF;
												
			// Если обмен ведется, формируем буфер приёма
			if ( (protocolState == 1) || (protocolState == 2) ) {
				// Проверка хедера
				if ( (b == 244) && (protocolState == 1) ) {
					// Only a 244 byte seen in state 1 starts a frame, so 244 inside a frame's body
					// is stored as ordinary data. Each checksum step subtracts modulo 256:
					// starting from 0, subtracting 244 gives 12.
					protocolState = 2;				
					resetRxBuffer();
					rxBuffer[rxIndex] = b;
					rxIndex++;
					rxChecksum -= b;
					if ( rxChecksum < 0 )
						rxChecksum = rxChecksum + 256;
				}
				else {
					if (protocolState == 2) {
						// Заносим пакет в "буфер"
				
						if (rxIndex == 1)
							rxFrameLength = (b - 85 + 1);
					
						// For a length byte of 88, rxFrameLength is 88 - 85 + 1 = 4. Indices 0–4
						// are stored, and the byte at index 5 is the checksum, for 6 bytes in all.
						// This matches sendPacket, which writes n + 86 for an n-byte payload and
						// sends n + 4 bytes.
						if (rxIndex <= rxFrameLength) {
							rxChecksum -= b;
							if ( rxChecksum < 0 )
								rxChecksum = rxChecksum + 256;
							rxBuffer[rxIndex] = b;						
							rxIndex++;
						}
						else {
							// Получили контрольную сумму
							rxBuffer[rxIndex] = b;
							// The checksum byte makes the modulo-256 sum of the whole frame zero.
							if (rxChecksum == rxBuffer[rxIndex]) {
								// A frame whose length and checksum equal those just sent is
								// treated as the echo of our own request. It is discarded, and
								// waiting resumes in state 1.
								if ( (txLength != rxIndex + 1) || (checksum != rxChecksum) ) {
									// Пакет принят верно, разборка и действия
									retryCount = 0;
									// State 3 stops further byte handling until the next transmit
									// sets state 1 again.
									protocolState = 3;
									
									decodePacket(currentOleDate(), rxBuffer, rxIndex + 1);
									
									switch (protocolMode) {
									// In continuous logging, sendCommand(0x01) matches none of its
									// cases, so the request still in txBuffer is sent again
									// unchanged after intervalMs.
									case 1:
										if (logging)
											sendCommand((byte) 0x01, 0, 0, intervalMs);
										
										break;
										
									case 2:											
										if (logging)
										{
											// The memory dump advances by 64 bytes per reply. From
											// 0xFFC0 (65472), adding 64 reaches 65536, so the dump
											// ends and is saved instead of requesting more.
											if (firmwareAddress + 64 < 65536) {
												firmwareAddress += 64;
												sendCommand((byte) 0x02, firmwareAddress, 0, intervalMs);
											} else {
												protocolState = 0;
												if (readTask != null)
													readTask.stopCountdown();													
												saveFirmware();
											}
											
										}
										break;
					
									// Each good reply in mode 5 sets the next unset flag, A first
									// and then B, and switches the mode to 6. Once both flags are
									// set, nothing changes.
									case 5:
										if (!sentFlagA) {
											protocolMode = 6;
											sentFlagA = true;
										} else if (!sentFlagB) {
											protocolMode = 6;
											sentFlagB = true;
										}						
										break;								
										
									default:					
										break;								
									}									
			
								} else {
									// Длина и контрольная сумма совпадают с отправленным пакетом
									resetRxBuffer();
									protocolState = 1;
								}
							} else {
								// On a checksum mismatch the frame is dropped and the request is
								// resent after 100 ms. If retransmit gives up, the state stays 0
								// and incoming bytes are ignored.
								resetRxBuffer();
								protocolState = 0;
								retransmit(100);
							}
						}
					}
				}
			}							
		}
	}
	
	/** 
	 * Переменная определяет состояние протокола:<br>
	 * 0 - свободен,<br>
	 * 1 - ожидаем ответ,<br>
	 * 2 - принимаем пакет,<br>
	 * 3 - принят пакет,<br>
	 */ 
	private byte protocolState;
	/**
	 * Chooses the follow-up after a good reply: 1 for periodic data, 2 for the memory dump, 5 for
	 * the flag handshake.
	 */
	public byte protocolMode;
	/**
	 * The checksum of the last built request. processIncoming compares it with the reply's
	 * checksum for echo detection.
	 */
	public int checksum;
	public int retryCount;
	public int totalRetries;
	/**
	 * The byte count of the request in txBuffer. transmit sends exactly this many bytes.
	 */
	public int txLength;
	/**
	 * One byte value (0–255) per int slot, so checksum arithmetic never sees sign extension.
	 */
	public int[] txBuffer = new int[173];
	public int rxChecksum;
	public int rxIndex;	
	public int rxFrameLength;
	public int[] rxBuffer = new int[173];
	/**
	 * A copy of the previous data frame, used to notice when the byte behind sensor 7 changes.
	 */
	public int[] lastData = new int[173];	
	
	private int firmwareAddress;
	private int packetCount;	
	/**
	 * Covers the full 16-bit address range stepped through by the dump, which is 1024 replies of
	 * 64 bytes.
	 */
	private byte[] firmwareBuffer = new byte[65536];
	private int firmwareLength;
	private String fileName;	
	/**
	 * Set in order by the mode-5 handling in processIncoming.
	 */
	public boolean sentFlagA;
	public boolean sentFlagB;
	public boolean noStorage;
		
	/**
	 * Clearing checksum to 0 is required because every builder subtracts bytes from it.
	 */
	void resetTxBuffer() {
		Arrays.fill(txBuffer, 0);
		checksum = 0;
		txLength = 0;
		retryCount = 0;
	}
	
	void resetRxBuffer() {
		Arrays.fill(rxBuffer, 0);
		rxChecksum = 0;
		rxIndex = 0;
		rxFrameLength = 0;
	}
	
	/**
	 * Must run before a dump. fileName becomes the prefix that saveFirmware extends.
	 */
	void beginFirmware(int address, String name) {
		Arrays.fill(firmwareBuffer, (byte) 0x0);
		firmwareLength = 0;
		firmwareAddress = address;
		fileName = name;
		packetCount = 0;
	}
	
	/**
	 * Builds "day.month.year-hour.minute.second" with zero-padded fields, used in the file names
	 * below.
	 */
	@SuppressLint("DefaultLocale")
	String timestamp() {
		int year, month, day, hour, minute, second;
		
		Calendar timestamp = Calendar.getInstance();
		year = timestamp.get(Calendar.YEAR);
		month = timestamp.get(Calendar.MONTH) + 1;
		day = timestamp.get(Calendar.DATE);
		hour = timestamp.get(Calendar.HOUR_OF_DAY);
		minute = timestamp.get(Calendar.MINUTE);
		second = timestamp.get(Calendar.SECOND);
		
		return String.format("%02d.%02d.%04d-%02d.%02d.%02d", day, month, year, hour,
							minute, second);
	}
	
	/**
	 * Writes only firmwareLength bytes, which is what the 0x02 replies actually delivered.
	 * Clearing logging afterwards stops the mode-2 request chain.
	 */
	void saveFirmware() {
		fileName += "_Firmware " + timestamp() + ".bin";
		if (listener != null)
			listener.showMessage("Прошивка подготовлена");
			
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {		
			try {
				BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(fileName));
				
				fos.write(firmwareBuffer, 0, firmwareLength);
				fos.flush();
				fos.close();
				
				if (listener != null)
					listener.showMessage("Прошивка сохранениа в тел.");						
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		} else {
			File root = Environment.getExternalStorageDirectory();							
			File dir = new File(root.getAbsolutePath() + "/" + "DelcoSuite/SavedFirmware");
			dir.mkdirs();									
			File file = new File(dir, fileName);
			
			try {
				BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(file));
				
				fos.write(firmwareBuffer, 0, firmwareLength);
				fos.flush();
				fos.close();
							
				if (listener != null)
					listener.showMessage("Прошивка сохранениа на SD");
						
			} catch (IOException e) {	
			}			
		}
		
		setLogging(false);
	}
	
	private boolean logging;
	private long startTime, stopTime;
	
	public void setLogging(boolean logging) {
		this.logging = logging;		
	}
	
	public boolean isLogging() {
		return logging;
	}		
	
	private BufferedOutputStream diagStream;	
	/**
	 * Returns false when saving is off or the file cannot be opened. In that case diagStream keeps
	 * its previous value, and decodePacket writes to it whenever saveDiag is set.
	 */
	public boolean openDiagLog() {
		if (saveDiag) {
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				try {					
					diagStream = new BufferedOutputStream(new FileOutputStream(timestamp() + ".bin"));					
				} catch (FileNotFoundException e) {
					return false;
				}
			} else {
				File root = Environment.getExternalStorageDirectory();							
				File dir = new File(root.getAbsolutePath() + "/" + "DelcoSuite/Diag");
				dir.mkdirs();									
				File file = new File(dir, timestamp() + ".diag");
				
				try {
					diagStream = new BufferedOutputStream(new FileOutputStream(file));
				} catch (IOException e) {	
					return false;
				}
				
			}						
			return true;
		} else
			return false;					
	}
	
	/**
	 * The field is not cleared after closing.
	 */
	public void closeDiagLog() {
		if (diagStream != null) {
			try {
				diagStream.flush();
				diagStream.close();
			} catch (IOException e) {
			}
		}
	}
	
	public void parseSensorTable(ArrayList<String> sensorData) {
		String line;
		String[] sensorLine;
		int sensorCount;
		char format = 0;
		int index = 0;
		int highIndex = -1;
		float scale = 0;
		int decimals = 0;
		float rawOffset = 0;
		float bias = 0;
		String name = "";
		String lastParamNo = "";			
		String paramNo = "";
		int lineCount = sensorData.size();		
		String[] parts;
		
		line = sensorData.get(0);
		sensorLine = line.split(",");
		sensorCount = Integer.parseInt(sensorLine[1]) - 1;
		this.sensorCount = sensorCount;
		this.sensorParams = new SensorParam[sensorCount];
		
		int param = 0;
		for (int i = 21; i < lineCount; i++) {
			line = sensorData.get(i);
			parts = line.split(",", 3);
			
			paramNo = parts[1];

			if (lastParamNo == "")
				lastParamNo = paramNo;
						
			if (lastParamNo.compareTo(paramNo) != 0) {
				this.sensorParams[param] = new SensorParam(this, format, index, highIndex, scale, decimals, rawOffset, bias, name);

				format = 0;
				index = 0;
				highIndex = -1;
				scale = 0;
				decimals = 0;
				rawOffset = 0;
				bias = 0;
				name = "";
				lastParamNo = paramNo;
				param++;
			}
			
			switch (Integer.parseInt(parts[0])) {
			case 0:
			{
				// "H12" sets hex display format and byte index 12, while a plain "12" keeps the
				// default format.
				int ind = parts[2].indexOf("H");
				if (ind >= 0) {
					format = 'H';
					index = Integer.parseInt(parts[2].substring(ind + 1));
				}
				else {
					format = 0;
					index = Integer.parseInt(parts[2]);
				}
				break;
			}
			
			case 1:
				highIndex = Integer.parseInt(parts[2]);				
				break;
			
			case 2:
				name = parts[2];
				break;
				
			case 3:
			{				
				// A fraction is allowed: "1/4" gives scale 0.25.
				int ind = parts[2].indexOf("/");
				if (ind >= 0) {									
					float a1 = Float.parseFloat(parts[2].substring(0, ind).replace(',', '.'));
					float a2 = Float.parseFloat(parts[2].substring(ind + 1).replace(',', '.'));
					scale = a1 / a2;
				}
				else
					scale = Float.parseFloat(parts[2].replace(',', '.'));
				
				break;
			}
			
			case 4:
				decimals = Integer.parseInt(parts[2]);
				break;
				
			case 5:
				rawOffset = Float.parseFloat(parts[2].replace(',', '.'));				
				break;
				
			case 6:
				bias = Float.parseFloat(parts[2].replace(',', '.'));							
				break;
			}
		}
		
		this.sensorParams[param] = new SensorParam(this, format, index, highIndex, scale, decimals, rawOffset, bias, name);
		param++;
	}
	
	/**
	 * The order must match the result array built in decodePacket: the sensor names come first,
	 * then the seven derived values.
	 */
	public String[] getSensorNames() {
		String[] names = new String[sensorCount + 7];
		
		int i = 0;
		while (i < sensorCount) {
			names[i] = sensorParams[i].name;
			i++;
		}
		names[i] = "Потребляемый расход, л";
		i++;
		names[i] = "Расход л/ч мгновенный";
		i++;
		names[i] = "Расход л/ч средний";
		i++;
		names[i] = "Расход л/100км мгновенный";
		i++;
		names[i] = "Расход л/100км средний, л";
		i++;
		names[i] = "Ожидаемое время работы, ч";
		i++;
		names[i] = "Ожидаемый пробег, км";
		
		return names;
	}

	StateParam[] stateParams;
	int stateCount;
	
	public void parseStateTable(ArrayList<String> stateData) {		
		String line;
		String[] stateLine;
		int stateCount;
		String byteLetter = "";
		int index = 0;
		String name = "";
		int mask = 0;
		String onText = "";
		String offText = "";
		int param = 0;
		String lastParamNo = "";
		String paramNo;
		String[] parts;
		int lineCount = stateData.size();
		
		line = stateData.get(0);
		stateLine = line.split(",");
		
		stateCount = Integer.parseInt(stateLine[1]) - 1;
		this.stateCount = stateCount;
		this.stateParams = new StateParam[stateCount];
		
		for (int i = 11; i < lineCount; i++) {
			line = stateData.get(i);
			parts = line.split(",", 3);

			paramNo = parts[1];					

			if (lastParamNo == "")
				lastParamNo = paramNo;
			
			if (lastParamNo.compareTo(paramNo) != 0) {
				this.stateParams[param] = new StateParam(this, byteLetter, index, name, mask, onText, offText);
				byteLetter = "";
				index = 0;
				name = "";
				mask = 0;
				onText = "";
				offText = "";				
				lastParamNo = paramNo;
				param++;
			}
											
			switch (Integer.parseInt(parts[0])) {
			case 0:
				byteLetter = parts[2].substring(0, 1);
				index = Integer.parseInt(parts[2].substring(1));
				break;
			case 1:
				name = parts[2];
				break;
			case 2:
				mask = Integer.parseInt(parts[2]);
				break;
			case 3:
				onText = Html.fromHtml(parts[2]).toString();
				break;
			case 4:
				offText  = Html.fromHtml(parts[2]).toString();
				break;
			}
		}
		
		this.stateParams[param] = new StateParam(this, byteLetter, index, name, mask, onText, offText);
	}
	
	public String[] getStateNames() {
		String[] result = new String[stateCount];
		
		for (int i = 0; i < stateCount; i++) {
			result[i] = stateParams[i].name;
		}		
		
		return result;
	}
	
	// Дополнительные переменные для рассчета
	private int startSpeed;
	/**
	 * When isTiming is set, the timer starts once speed exceeds startSpeed and stops at the first
	 * frame reaching stopSpeed. The elapsed seconds are shown with three decimals.
	 */
	private int stopSpeed;
    private boolean useGas;
	private float injFlow;
	private float injFlowGas;
	private int gasOctane;
	private boolean timing;
	private boolean timerRunning;
	private float maxPetrol;
	private float maxGas;
	private float petrolAmount;
	private float gasAmount;
	private float totalDistance;
	private float consumedFuel;
	private float instantRate;
	private float averageRate;
	private float instantConsumption;
	private float averageConsumption;
	private float remainingHours;
	private float remainingKm;
	
	public float minAdthroat;
	public float maxAdthroat;
	public float adthroatRange;
	/**
	 * The divisor for the running averages. resetTripStats sets it to 1, and each data frame
	 * increments it before use.
	 */
	private float sampleCount;
				
	/**
	 * 'G' when the decoded octane equals the configured gas octane and gas is enabled, otherwise
	 * 'B'. It chooses both the injector flow and which tank is drained.
	 */
	private char fuelType;
	/**
	 * Timestamp of the previous data frame in milliseconds; 0 means none yet, so the first frame
	 * adds no distance or fuel.
	 */
	long lastTimestamp = 0;
	
	public float getPetrolAmount() {
		return petrolAmount;
	}
	
	/**
	 * Capped at the tank capacity. There is no lower bound here, and decodePacket subtracts
	 * consumption directly.
	 */
	public void addPetrol(float amount) {
		petrolAmount += amount;
		if (petrolAmount > maxPetrol)
			petrolAmount = maxPetrol;
	}

	public float getGasAmount() {
		return gasAmount;
	}
	
	public void addGas(float amount) {
		gasAmount += amount;
		if (gasAmount > maxGas)
			gasAmount = maxGas;
	}
	
	/**
	 * Distance and tank levels are left untouched.
	 */
	public void resetTripStats() {
		consumedFuel = 0;
		instantRate = 0;
		averageRate = 0;
		instantConsumption = 0;
		averageConsumption = 0;
		sampleCount = 1;
		remainingKm = 0;
		remainingHours = 0;		
	}
	
	public void setStartSpeed(int speed) {
		startSpeed = speed;
	}
	
	public void setStopSpeed(int speed) {
		stopSpeed = speed;
	}
	
	public boolean isTiming() {
		return timing;
	}
	
	public void setTiming(boolean isTiming) {
		timing = isTiming;
	}
	
	public void setTimerRunning(boolean running) {
		timerRunning = running;
	}
	
	SensorParam[] sensorParams;
	int sensorCount;
	
	/**
	 * packet[2] selects the handling: 0x01 is a data frame, 0x02 is a 64-byte memory chunk, and
	 * anything else is only reported. Sensor 0 is used as speed, sensors 1 and 5 feed the fuel
	 * rate, sensor 6 is rescaled as throttle and sensor 7 as octane, so at least eight sensors
	 * must be defined.
	 */
	public void decodePacket(double time, int[] packet, int length) {
		// Обрабатываем данные
	    int k = 0;
	    float[] calculations = new float[sensorCount];
	    float datum;
	    long timestamp;
	    long timeCorrection;
	    String[] result = new String[sensorCount + 7];
	    byte[] valueBytes = new byte[2];
	    String[] states = new String[stateCount];
		int front = 0, back = 0;
		
		short value;
		
		switch(packet[2] & 0xFF) {			
		case 0x01:			
		{
			if (listener != null) {
				// Inverts currentOleDate back to local milliseconds since 1970.
				timestamp = (long) ((time - 25569) * 86400000);
			
				sampleCount++;
				
				if (lastTimestamp != 0)
					timeCorrection = timestamp - lastTimestamp;
				else
					timeCorrection = 0;
				
				lastTimestamp = timestamp;			
	    	
				for (int i = 0; i < sensorCount; i++) {
					if (sensorParams[i].highIndex != -1) {
						valueBytes[0] = (byte) (packet[sensorParams[i].highIndex] & 0xFF);
						valueBytes[1] = (byte) (packet[sensorParams[i].index] & 0xFF);				
						// Two bytes are combined big-endian into a signed short: high 0x01 and low
						// 0x2C give 300, while 0xFF and 0xFE give -2.
						value = ByteBuffer.wrap(valueBytes).getShort();
					} else
						value = (short) packet[sensorParams[i].index];
					
					switch (i) {		
					case 6: // Положение дроссельной заслонки, %
							// Example: value 120, rawOffset -40, scale 0.5 and bias 0 give 40.0,
							// which is then rounded half-up to the table's decimal places.
							datum = (value + sensorParams[i].rawOffset) * sensorParams[i].scale + sensorParams[i].bias;							
							calculations[i] = new BigDecimal(datum).setScale(sensorParams[i].decimals, RoundingMode.HALF_UP).floatValue();							
						
							// Turns the reading into a percent of the configured voltage window.
							// With the defaults, a reading of 120 gives (120 - 35.7) / 1.683 ≈
							// 50.1, and the result is clamped to 0–100.
							calculations[i] = (calculations[i] - minAdthroat) / adthroatRange;
													
						if (calculations[i] < 0)
							calculations[i] = 0;
						else if (calculations[i] > 100)
							calculations[i] = 100;
											
						break;
						
					case 7: // Октановое число
					{
						int octaneCode = value & 0xFF;						
						// Only the top three bits (mask 224) select one of four fixed values. Any
						// other pattern keeps the raw value.
						switch (octaneCode & 224) {
						case 0x00:
							calculations[i] = 0x53;
							break;
						case 0x80:
							calculations[i] = 0x5F;
							break;
						case 0xA0:
							calculations[i] = 0x5B;
							break;
						case 0x20:
							calculations[i] = 0x57;
							break;
						default:
							calculations[i] = value;
						}
						
						break;
					}						
					default:
							datum = (value + sensorParams[i].rawOffset) * sensorParams[i].scale + sensorParams[i].bias;
							
							calculations[i] = new BigDecimal(datum).setScale(sensorParams[i].decimals, RoundingMode.HALF_UP).floatValue();
					}
				}	
				
				// The first frame compares against an all-zero lastData. A nonzero octane byte
				// there therefore also chooses the fuel type and resets the trip statistics.
				if (packet[sensorParams[7].index] != lastData[sensorParams[7].index]) {
					if (useGas && (calculations[7] == gasOctane))
						fuelType = 'G';
					else
						fuelType = 'B';
						
					resetTripStats();
				}
	    			    		
				float fuelRate;
				// Example: injFlow 192, sensor 5 at 3 and sensor 1 at 1800 give a fuelRate of
				// 0.001152. instantRate is then 3600 × 0.001152 ≈ 4.15.
				if (calculations[1] > 0) {
					if (fuelType == 'G')	        		
						fuelRate = (injFlowGas / 1000 / 60 * 2 * calculations[5] / 1000 * calculations[1] / 60 * 2);
					else
						fuelRate = (injFlow / 1000 / 60 * 2 * calculations[5] / 1000 * calculations[1] / 60 * 2);
				} else
					fuelRate = 0;
				
				instantRate = 3600 * fuelRate;	        
				
				if (calculations[0] > 0) {
					// At speed 60 this gives 4.15 × 100 / 60 ≈ 6.91. Both averages are incremental
					// means: avg += (x - avg) / sampleCount.
					instantConsumption = instantRate * (100 / calculations[0]);
					averageConsumption += (instantConsumption - averageConsumption) / sampleCount;
					// Speed times elapsed milliseconds over 3600: at 60 and 300 ms, 5 is added.
					totalDistance += (float) (calculations[0] * timeCorrection / 3600.0);
				} else
					instantConsumption = 0;
				
				if (calculations[1] > 0) {
					averageRate += (instantRate - averageRate) / sampleCount;
					
					// At 300 ms and a fuelRate of 0.001152, 0.0003456 is drawn from the active
					// tank. The remaining-time and range estimates use that tank's new level.
					float amount = (float) (timeCorrection * fuelRate / 1000);
					consumedFuel += amount;
					
					if (fuelType == 'G') {
						gasAmount = gasAmount - amount;
						if (averageRate != 0)
							remainingHours = gasAmount / averageRate;
						if ( instantConsumption > 0 )
							remainingKm = (gasAmount / averageConsumption) * 100;
					}
					else {
						petrolAmount = petrolAmount - amount;
						if (averageRate != 0)
							remainingHours = petrolAmount / averageRate;
						if (instantConsumption > 0)
							remainingKm = (petrolAmount / averageConsumption) * 100;
					}
				}
				
				if (isTiming()) {
					int speed = (int) calculations[0];
								
					if ((speed > startSpeed) && !timerRunning) {
						startTime = timestamp;
						setTimerRunning(true);						
					}
					
					// Both checks use the same frame, so a frame above both thresholds starts and
					// stops the timer at once.
					if ((speed >= stopSpeed) && timerRunning) {											
						stopTime = timestamp;
						
						if (listener != null) {
							listener.showStatus(String.format("%.3f", (float) (stopTime - startTime) / 1000));
						}					
						
						timerRunning = false;
						setTiming(false);
					}
				}	
							
				int column = 0;		
			
				while (column < stateCount) {
					// A state is on only when every bit of its mask is set: mask 0x06 against byte
					// 0x07 is on, and against 0x04 is off.
					if ((packet[stateParams[column].index] & stateParams[column].mask) == stateParams[column].mask)
						states[column] = stateParams[column].onText;
					else
						states[column] = stateParams[column].offText;				
					
					column++;
				}
				
				// Данные отображаем на экране
				k = 0;			
				while (k < calculations.length) {
					if ( sensorParams[k].format == 'H' ) {
						String string = Integer.toHexString((int) calculations[k]);				
						// toHexString drops leading zeros and uses lowercase, so three digits get
						// one zero added: 0xabc becomes "0x0abc". Other lengths are left unpadded.
						if ( string.length() == 3 )				
							result[k] = "0x0" + string;
						else
							result[k] = "0x" + string;
					} else if (sensorParams[k].decimals == 0)
						result[k] = String.valueOf((int) calculations[k]);
					else
						result[k] = String.valueOf(calculations[k]);
					k++;
				}			
				
				// The seven derived values follow the sensors in the same order as getSensorNames,
				// each rounded to two decimals.
				datum = new BigDecimal(consumedFuel).setScale(2, RoundingMode.HALF_UP).floatValue();
				
				result[k] = String.valueOf(datum);
				k++;
			
				datum = new BigDecimal(instantRate).setScale(2, RoundingMode.HALF_UP).floatValue();
				result[k] = String.valueOf(datum);
			
				k++;
				datum = new BigDecimal(averageRate).setScale(2, RoundingMode.HALF_UP).floatValue();
				result[k] = String.valueOf(datum);
			
				k++;
				datum = new BigDecimal(instantConsumption).setScale(2, RoundingMode.HALF_UP).floatValue();
				result[k] = String.valueOf(datum);
			
				k++;
				datum = new BigDecimal(averageConsumption).setScale(2, RoundingMode.HALF_UP).floatValue();
				result[k] = String.valueOf(datum);
			
				k++;
				datum = new BigDecimal(remainingHours).setScale(2, RoundingMode.HALF_UP).floatValue();
				result[k] = String.valueOf(datum);
			
				k++;
				datum = new BigDecimal(remainingKm).setScale(2, RoundingMode.HALF_UP).floatValue();
				result[k] = String.valueOf(datum);
			
				if (listener != null)
					listener.updateParams(result, states);
				
				// Сохраняем предыдущий пакет
				System.arraycopy(packet, 0, lastData, 0, rxIndex);
			}
	    	
		    // This runs even without a listener. Each record is 72 bytes: the OLE time as a
		    // little-endian double, followed by the first 64 entries of the frame cut to bytes.
		    if (saveDiag) {
		    	// Сохраняем значения
		    			    	
				byte[] array = new byte[72];
					    
			    byte[] btimestamp = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(time).array();			    
			    for (int i = front; i < 8; i++)
			    	array[i] = btimestamp[i];
			    
			    front = 8;
			    back = 0;
			    
			    while (front < 72) {
			    		array[front] = (byte) packet[back];
			    		front++;
			    		back++;
			    }
			    
			    try {
					diagStream.write(array);				
				} catch (IOException e) {
				}			    
		    }
			break;    	
		}
		
		case 0x02:
		{
			packetCount++;
			
			if (listener != null)
				listener.onProgress(packetCount);	
			
			// Bytes 3 through length-2 are copied, which skips the header, the length byte, the
			// command byte and the trailing checksum.
			int i = 3;
			while (i < length - 1) {
				firmwareBuffer[firmwareLength] = (byte) packet[i];
				firmwareLength++;
				i++;
			}
					
			break;
		}
		
		default:
		{
			if (listener != null)
				listener.showMessage("Пакет: 0x" + Integer.toHexString(packet[2] & 0xFF));
		}								
		}		
	}
	
	/**
	 * Sends nothing while disconnected. Frames are header 244, length byte optLength + 86, the
	 * command, the payload and the checksum, so txLength ends at optLength + 4. A 2-byte payload
	 * gives length byte 88 and six bytes.
	 */
	public void sendPacket(byte command, byte[] payload, int optLength, long delayMs) {		
		if (connected) {
			int index = 3;
			
			resetTxBuffer();
			
			// Формируем пакет
			txBuffer[0] = 244;
			checksum -= txBuffer[0];
			if (checksum < 0)
				checksum = checksum + 256;
			
			txBuffer[1] = (optLength + 86);
			checksum -= txBuffer[1];
			if (checksum < 0)
				checksum = checksum + 256;
			
			txBuffer[2] = command;
			checksum -= txBuffer[2];
			if (checksum < 0)
				checksum = checksum + 256;
			
			// Заполняем выходной буфер
			for (int i = 0; i < optLength; i++) {
				txBuffer[index] = payload[i] & 0xFF;				
				index++;
				checksum -= payload[i] & 0xFF;
				if (checksum < 0)
					checksum = checksum + 256;
				txLength++;
			}
			
			txBuffer[index] = checksum;
			txLength += 4;
			protocolState = 1;
			
			transmit(delayMs, "SendPaket");
		}		
	}
	
	/**
	 * Commands not handled by the switch leave txBuffer as it is, and the previous request is
	 * resent.
	 */
	public void sendCommand(byte command, int address, int offset, long delayMs) {
		switch (command) {
		// Patches the address into the request already in txBuffer: address 0x1240 puts 0x12 at
		// index 3 and 0x40 at index 4. The checksum is then recomputed over all bytes but the
		// last, so txBuffer must already hold a request of at least six bytes.
		case 0x02: // Обновляем адрес в текущем пакете
		{
			checksum = 0;
			txBuffer[4] = address & 0xFF;
			txBuffer[3] = address >> 8 & 0xFF;
			for (int i = 0; i < txLength - 1; i++) {
				checksum -= txBuffer[i];
				if (checksum < 0)
					checksum += 256;			
			}
			txBuffer[txLength - 1] = checksum;
			break;				
		}
		
		// Builds the 4-byte request 244, 0x60, 0x41 and a checksum. The checksum is 0 - 244 → 12,
		// then 12 - 96 → 172, then 172 - 65 = 107, and 244 + 96 + 65 + 107 = 512 ≡ 0 modulo 256.
		case 0x41: // Интерфейсный пакет запроса данных
		{
			resetTxBuffer();		
			// Заголовок
			txBuffer[0] = 244;
			checksum -= txBuffer[0];
			if (checksum < 0)
				checksum = checksum + 256;
			// Длина
			txBuffer[1] = 0x60;
			checksum -= txBuffer[1];
			if (checksum < 0)
				checksum = checksum + 256;
			// Код команды
			txBuffer[2] = command;
			checksum -= txBuffer[2];
			if (checksum < 0)
				checksum = checksum + 256;				
			// Контрольная сумма
			txLength = 3;
			txBuffer[txLength] = checksum;
			txLength++;			
			break;
		}
			
		// Builds 22 bytes: header, 0x69, the command, 0x01, the address low byte then high byte
		// (the reverse of the 0x02 layout), 16 bytes from firmwareBuffer[offset..offset+15], and
		// the checksum.
		case 0x37: // Программирование
		{
			resetTxBuffer();					
			// Заголовок
			txBuffer[0] = 244;
			checksum -= txBuffer[0];
			if (checksum < 0)
				checksum = checksum + 256;	
			// Длина
			txBuffer[1] = 0x69;
			checksum -= txBuffer[1];
			if (checksum < 0)
				checksum = checksum + 256;				
			// Код команды	
			txBuffer[2] = command;
			checksum -= txBuffer[2];
			if (checksum < 0)
				checksum = checksum + 256;				
			txBuffer[3] = 0x01;
			checksum -= txBuffer[3];
			if (checksum < 0)
				checksum = checksum + 256;	
			// Адрес
			txBuffer[4] = (byte) (address & 0xFF);
			txBuffer[5] = (byte) (address >> 8 & 0xFF);
			checksum -= txBuffer[4];
			if (checksum < 0)
				checksum = checksum + 256;			
			checksum -= txBuffer[5];
			if (checksum < 0)
				checksum = checksum + 256;			
			
			// Данные прошивки со смещения
			txLength = 6;
			
			for (int i = offset; i <= offset + 15; i++) {
				txBuffer[txLength] = firmwareBuffer[i];
				checksum -= firmwareBuffer[i];
				txLength++;
			}
					
			// Контрольная сумма
			txBuffer[txLength] = checksum;
			txLength++;
			break;
		}
		}		
					
		protocolState = 1;
			
		transmit(delayMs, "RESendPakets");
	}
	
	/**
	 * Returns false without sending once one request has failed more than 5 times or more than 100
	 * failures have accumulated. totalRetries is never reset in this class.
	 */
	public boolean retransmit(long delay) {
		boolean result = true;
		
		// Считаем повторы для всех пакетов, кроме 0x01
		if ( txBuffer[2] != 0x01 ) {
			// Repeats of 0x01 requests are not counted, so periodic data polling never exhausts
			// the limits.
			retryCount++;
			totalRetries++;
		}

        // Если превышено количество попыток, возвращаем false
        if ((retryCount > 5) || (totalRetries > 100))
        	result = false;
        else {
			// Иначе: посылаем еще один такой пакет
			protocolState = 1;
	                
			switch (txBuffer[2]) {
			default:
				transmit(delay, "ReSendLastPaket");
				break;								 
			} 
        }
				
		return result;
	}
	
	public void transmit(long delay, String name) {
		if (readThread != null)
			readTask.stopCountdown();
		
		// The int slots are cut to bytes, so values 128–255 become negative Java bytes carrying
		// the same bit pattern.
		byte[] packet = new byte[txLength];
		int i = 0;
		
		while (i < txLength) {			
			packet[i] = (byte) txBuffer[i];
			i++;
		}
		
		// The state is set before the delayed write starts, so a reply arriving quickly is still
		// accepted as state 1.
		protocolState = 1;						
		// Each send gets its own thread. The packet is an independent copy, so later edits to
		// txBuffer do not change what is written.
		new Thread(new DelayedWriteTask(this, delay, packet)).start();
	}
}
