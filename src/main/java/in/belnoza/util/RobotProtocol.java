package in.belnoza.util;

public class RobotProtocol {
	/**
	 * robot_Is_Support compares this string with a version string without regard to case, so
	 * "BELNOZA_V1.0.0" also matches.
	 */
	private final static String PROTOCOL_VERSION = "Belnoza_v1.0.0";
	/**
	 * Index where robot_Encode_Protocol stores its random key byte. Both encode and decode leave
	 * this byte out of the XOR, and every builder leaves it 0 before encoding.
	 */
	private final static int PROTOCOL_NR_INDEX = 4;
	
	/**
	 * Byte 1 of every 0xff-framed packet is a command code like this one, and byte 2 usually
	 * carries its argument. ROBOT_MOVE_STOP (0) is sent only by robot_Move_Stop, because
	 * robot_Move rejects it.
	 */
	private final static int PROTOCOL_MOVE_CTL = 1;
	private final static int ROBOT_MOVE_STOP = 0;
	public final static int ROBOT_MOVE_FORWARD = 1;
	public final static int ROBOT_MOVE_BACK = 2;
	public final static int ROBOT_MOVE_LEFT = 3;
	public final static int ROBOT_MOVE_RIGHT = 4;
	public final static int ROBOT_MOVE_TOPLEFT = 5;
	public final static int ROBOT_MOVE_TOPRIGHT = 6;
	public final static int ROBOT_MOVE_BOTTOMLEFT = 7;
	public final static int ROBOT_MOVE_BOTTOMRIGHT = 8;
	public final static int ROBOT_MOVE_ClOCKWISE = 9;
	public final static int ROBOT_MOVE_ANTICLOCKWISE = 10;
	public final static int ROBOT_MOVE_TOPLEFTARC = 11;
	public final static int ROBOT_MOVE_TOPRIGHTARC = 12;
	public final static int ROBOT_MOVE_BOTTOMLEFTARC = 13;
	public final static int ROBOT_MOVE_BOTTOMRIGHTARC = 14;
	
	private final static int PROTOCOL_PART_CTL = 2;
	private final static int MAX_SERVO_NUM = 10;
	// servo position range for standard PWM
	private final static int MAX_SERVO_POS = 40;
	private final static int MIN_SERVO_POS = 8;
	
	// servo position range for non-standard PWM
	private final static int NOT_STD_MAX_SERVO_POS = 20;
	private final static int NOT_STD_MIN_SERVO_POS = 10;
	
	/**
	 * Always true, so both clamping sites limit positions to MIN_SERVO_POS..MAX_SERVO_POS (8..40).
	 */
	private final static boolean is_use_std_pwm = true;
	
	private final static int PROTOCOL_STUNT_CTL = 3;
	
	private final static int PROTOCOL_CUSTOM_ECHO_CTL = 4;
	
	/**
	 * Every fixed command and reply is 8 bytes: 0xff, command, argument bytes 2-3, key byte 4,
	 * checksum bytes 5-6, 0xff. Variable packets keep the same 7-byte head and 1-byte tail, so
	 * this is also their overhead.
	 */
	private final static int FF_PROTOCOL_LEN = 8;
	/**
	 * Equals FF_PROTOCOL_LEN plus two bytes for each of MAX_SERVO_NUM servos (8 + 10*2 = 28), the
	 * longest packet robot_Customize can build.
	 */
	private final static int EE_MAX_PROTOCOL_LEN = 28;
	
	private final static int PROTOCOL_SENSOR_ECHO_CTL = 5;
	private final static int PROTOCOL_SUB_VOLTAGE = 0;
	private final static int PROTOCOL_SUB_PRESSURE = 1;
	private final static int PROTOCOL_SUB_GETSHOT = 2;

	/**
	 * Checksum bytes: the high byte goes at index 5 and the low byte at index 6. sam skips both,
	 * so the sum is the same before and after they are filled.
	 */
	private final static int PROTOCOL_SAM_H = 5;
	private final static int PROTOCOL_SAM_L = 6;
	
	private final static int PROTOCOL_EEPROM_ERASE = 6;
	
	private final static int PROTOCOL_MOTOR_SPEED_CTL = 7;
	public final static int MOTOR_MIN_SPEED = 0;
	public final static int MOTOR_MAX_SPEED = 10;
	
	private final static int PROTOCOL_RAY_GUN_CTL = 9;
	
	public final static int PLATFORM_ECHO_CTL = 0;
	
	public final static int PLATFORM_GENERAL_ECHO = 0;
	public final static int PLATFORM_GETWIFI_ECHO = 1;
	public final static int PLATFORM_GETMODEL_ECHO = 2;
	public final static int PLATFORM_GETPROTOCOL_ECHO = 3;
	
	/**
	 * Platform packets put a subcommand in byte 2. The builders below use 0x00 (get Wi-Fi, or set
	 * Wi-Fi when byte 3 is 0x01), 0x10, 0x11, 0x12, 0x13 and 0xff.
	 */
	private final static int PROTOCOL_PLATFORM_CTL = 0x10;
	private final static int PROTOCOL_SUB_LED_OFF = 0;
	private final static int PROTOCOL_SUB_LED_BLUE = 1;
	private final static int PROTOCOL_SUB_LED_RED = 2;
	private final static int PROTOCOL_SUB_LED_ALL = 3;
	
	public static boolean robot_Is_Support(String version) {
		return PROTOCOL_VERSION.equalsIgnoreCase(version);
	}

	/**
	 * Scrambles a built packet in place and returns the same array; the array needs at least 5
	 * bytes. Each byte except index 4 is XORed with the low 8 bits of a mask that depends on the
	 * key and the position. For example, with key 3: i=0 uses 3*5=15, i=1 uses 3+1+1=5, i=2 uses
	 * 21 and i=3 uses 7. Byte 0 then goes from 0xff to 0xf0.
	 */
	public static byte[] robot_Encode_Protocol(byte[] data) {
		// Math.random() is below 1, so the key is 0..254.
		int nr = (int)(Math.random() * 0xff);
		int nr_index = PROTOCOL_NR_INDEX;
		data[nr_index] = (byte) nr;
		int len = data.length;
		for(int i = 0;i < len;i++) {
			int mask;
			
			if((i & 0x01) == 1) {
				mask = nr + i + 0x01;
			} else {
				mask = nr * (i + 5);
			}
			
			if(i != nr_index) {
				data[i] ^= mask;
			}
		}
		
		return data;
	}
	
	/**
	 * Applies the same XOR to restore the packet. The key is read back as a signed byte, so a key
	 * of 200 arrives as -56. Both masks then differ by a multiple of 256, which leaves their low 8
	 * bits, and the result, unchanged.
	 */
	public static byte[] robot_Decode_Protocol(byte[] data) {
		int nr_index = PROTOCOL_NR_INDEX;
		int nr = data[nr_index];
		// Zeroing the key byte gives back the 0 the builders had at index 4, so sam over the
		// decoded packet matches the checksum computed before encoding.
		data[nr_index] = 0;
		int len = data.length;
		for(int i = 0;i < len;i++) {
			int mask;
			
			if((i & 0x01) == 1) {
				mask = nr + i + 0x01;
			} else {
				mask = nr * (i + 5);
			}
			
			if(i != nr_index) {
				data[i] ^= mask;
			}
		}
		
		return data;
	}
	
	// all method in sam(byte[]) must use decode data
	private static int sam(byte[] data) {
		int sam = 0;
		int len = data.length;
		for(int i = 0;i < len;i++) {
			if(i != PROTOCOL_SAM_H && i != PROTOCOL_SAM_L) {
				sam += (data[i] & 0xff);
			}
		}
		
		return sam;
	}
	
	public static int robot_Get_FF_Protocol_Len() {
		return FF_PROTOCOL_LEN;
	}
	
	/**
	 * 
	 * @param direction with ROBOT_MOVE_xxxx
	 */
	public static byte[] robot_Move(int direction) {
		byte[] data;
		if(direction == ROBOT_MOVE_STOP) {
			System.out.println("The direction must neq 0x00!!!ERROR!!!\n");
			data = null;
		} else {
			data = new byte[] {(byte) 0xff, PROTOCOL_MOVE_CTL, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff};
			data[2] = (byte) direction;
			int sam = sam(data);
			data[PROTOCOL_SAM_H] = (byte) (sam >> 8);
			data[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		}
		
		return data;
	}
	
	public static byte[] robot_Move_Stop() {
		byte[] data = new byte[] {(byte) 0xff, PROTOCOL_MOVE_CTL, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff};
		int sam = sam(data);
		data[PROTOCOL_SAM_H] = (byte) (sam >> 8);
		data[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		return data;
	}

	public static byte[] robot_Joint_Ctl(int servo_num, int servo_pos) {
		byte[] data;
		// Only the low 8 bits are checked. So -1 (255) is rejected, but 256 passes and is sent as
		// servo 0.
		if((servo_num & 0xff) >= MAX_SERVO_NUM) {
			System.out.println("The servo num >= 10!!!ERROR!!!\n");
			data = null;
		} else {
			// Out-of-range positions are clamped rather than rejected: 50 becomes 40 and 3 becomes
			// 8.
			int pos = servo_pos;
			
			if(is_use_std_pwm) {
				if(pos < MIN_SERVO_POS) {
					pos = MIN_SERVO_POS;
				}
				
				if(pos > MAX_SERVO_POS) {
					pos = MAX_SERVO_POS;
				}
			} else {
				if(pos < NOT_STD_MIN_SERVO_POS) {
					pos = NOT_STD_MIN_SERVO_POS;
				}
				
				if(pos > NOT_STD_MAX_SERVO_POS) {
					pos = NOT_STD_MAX_SERVO_POS;
				}
			}
			
			data = new byte[] {(byte) 0xff, PROTOCOL_PART_CTL, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff};
			data[2] = (byte) servo_num;
			data[3] = (byte) pos;
			int sam = sam(data);
			data[PROTOCOL_SAM_H] = (byte) (sam >> 8);
			data[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		}
		
		return data;
	}

	/**
	 * led_ctl goes into byte 2 unchecked, and only its low 8 bits are kept.
	 */
	public static byte[] robot_Stunt(int led_ctl) {
		byte[] data = new byte[] {(byte) 0xff, PROTOCOL_STUNT_CTL, (byte) led_ctl, 0x00, 0x00, 0x00, 0x00, (byte) 0xff};
		int sam = sam(data);
		data[PROTOCOL_SAM_H] = (byte) (sam >> 8);
		data[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		return data;
	}
	
	/**
	 * Builds an 0xee-framed packet: byte 1 is the boot flag, byte 2 the speed, bytes 3-4 are 0,
	 * bytes 5-6 the checksum, then all servo numbers, then all positions, then 0xee. For two
	 * servos the length is 12, with numbers at 7-8, positions at 9-10 and the tail at 11. It
	 * returns null for unequal array lengths, any servo number of 10 or more, or more than 10
	 * servos. Empty arrays give an 8-byte packet.
	 */
	public static byte[] robot_Customize(boolean is_boot_act, int speed, byte[] servo_num, byte[] servo_pos) {
		byte[] data = null;
		
		if(servo_num.length != servo_pos.length) {
			return data;
		} else {
			int servo_len = servo_num.length;
			if(servo_len <= MAX_SERVO_NUM) {
				byte pos;
				for(int i = 0;i < servo_len;i++) {
					if((servo_num[i] & 0xff) >= MAX_SERVO_NUM) {
						return data;
					}
					
					// Positions are signed bytes, so a value above 127 such as (byte)200 = -56 is
					// clamped up to 8.
					pos = servo_pos[i];
					
					if(is_use_std_pwm) {
						if(pos < MIN_SERVO_POS) {
							pos = MIN_SERVO_POS;
						}
						
						if(pos > MAX_SERVO_POS) {
							pos = MAX_SERVO_POS;
						}
					} else {
						if(pos < NOT_STD_MIN_SERVO_POS) {
							pos = NOT_STD_MIN_SERVO_POS;
						}
						
						if(pos > NOT_STD_MAX_SERVO_POS) {
							pos = NOT_STD_MAX_SERVO_POS;
						}
					}
					// Writes the clamped position back into the caller's array. This happens
					// before a later bad servo number can make the method return null.
					servo_pos[i] = pos;
				}
				
				data = new byte[FF_PROTOCOL_LEN + servo_len * 2];
				
				data[0] = (byte) 0xee;
				data[1] = (byte) (is_boot_act ? 0x01:0x00);
				data[2] = (byte) speed;
				data[data.length - 1] = (byte) 0xee;
				System.arraycopy(servo_num, 0, data, 3 + 4, servo_len);
				System.arraycopy(servo_pos, 0, data, servo_len + 3 + 4, servo_len);
				int sam = sam(data);
				data[PROTOCOL_SAM_H] = (byte) (sam >> 8);
				data[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
			} else {
				System.out.println("The servo len > 10!!!ERROR!!!\n");
			}
		}
		
		return data;
	}
	
	/**
	 * Expects a decoded 8-byte reply. It checks only the checksum and the echo code in byte 1, not
	 * the frame bytes.
	 */
	public static boolean robot_Get_Customize_Ack(byte[] data) {
		boolean result = false;
		
		if(data.length == FF_PROTOCOL_LEN) {
			int sam = sam(data);
			int datasam = (data[PROTOCOL_SAM_H] & 0xff) << 8 | (data[PROTOCOL_SAM_L] & 0xff);
			
			if(sam == datasam && data[1] == PROTOCOL_CUSTOM_ECHO_CTL) {
				result = true;
			}
		}
		
		return result;
	}
	
	public static byte[] robot_Erase_Boot_Act() {
		byte[] data = new byte[] {(byte) 0xff, PROTOCOL_EEPROM_ERASE, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff};
		int sam = sam(data);
		data[PROTOCOL_SAM_H] = (byte) (sam >> 8);
		data[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		return data;
	}
	
	/**
	 * 
	 * @param data
	 * @return  invalid -> -1
	 */
	public static float robot_Get_Voltage(byte[] data) {
		float voltage = -1F;
		if(data.length == FF_PROTOCOL_LEN) {
			int sam = sam(data);
			int datasam = (data[PROTOCOL_SAM_H] & 0xff) << 8 | (data[PROTOCOL_SAM_L] & 0xff);
			
			if(sam == datasam && data[1] == PROTOCOL_SENSOR_ECHO_CTL && data[2] == PROTOCOL_SUB_VOLTAGE) {
				voltage =  (data[3] & 0xff) * 0.1F;
			}
		}
		
		return voltage;
	}

	/**
	 * True only when a decoded 8-byte reply with a valid checksum has sensor echo type
	 * PROTOCOL_SUB_PRESSURE. Bytes 3 and up are ignored, and robot_Get_Shot works the same way for
	 * PROTOCOL_SUB_GETSHOT.
	 */
	public static boolean robot_Get_Pressure(byte[] data) {
		boolean result = false;
		
		if(data.length == FF_PROTOCOL_LEN) {
			int sam = sam(data);
			int datasam = (data[PROTOCOL_SAM_H] & 0xff) << 8 | (data[PROTOCOL_SAM_L] & 0xff);
			
			if(sam == datasam && data[1] == PROTOCOL_SENSOR_ECHO_CTL && data[2] == PROTOCOL_SUB_PRESSURE) {
				result = true;
			}
		}
		
		return result;
	}
	
	public static boolean robot_Get_Shot(byte[] data) {
		boolean result = false;
		
		if(data.length == FF_PROTOCOL_LEN) {
			int sam = sam(data);
			int datasam = (data[PROTOCOL_SAM_H] & 0xff) << 8 | (data[PROTOCOL_SAM_L] & 0xff);
			
			if(sam == datasam && data[1] == PROTOCOL_SENSOR_ECHO_CTL && data[2] == PROTOCOL_SUB_GETSHOT) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param speed the rang of speed from MOTOR_MIN_SPEED to MOTOR_MAX_SPEED
	 * @return  null -> invalid value
	 */
	public static byte[] robot_Speed_CTL(int speed) {
		byte[] data;
		// The range is inclusive, so 0 and 10 are accepted and 11 returns null.
		if(speed < MOTOR_MIN_SPEED || speed > MOTOR_MAX_SPEED) {
			data = null;
		} else {
			data = new byte[] {(byte) 0xff, PROTOCOL_MOTOR_SPEED_CTL, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff};
			data[2] = (byte) speed;
			int sam = sam(data);
			data[PROTOCOL_SAM_H] = (byte) (sam >> 8);
			data[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		}

		return data;
	}

	public static byte[] robot_Ray_Gun(boolean shooting) {
		byte[] data = new byte[] {(byte) 0xff, PROTOCOL_RAY_GUN_CTL, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff}; 
		data[2] = (byte) (shooting ? 0x01 : 0x00);
		int sam = sam(data);
		data[PROTOCOL_SAM_H] = (byte) (sam >> 8);
		data[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		
		return data;
	}
	
	/**
	 * Platform subcommand 0x10, with no argument bytes.
	 */
	public static byte[] robot_Platform_Reboot() {
		byte[] data = new byte[] {(byte) 0xff, PROTOCOL_PLATFORM_CTL, 0x10, 0x00, 0x00, 0x00, 0x00, (byte) 0xff}; 
		int sam = sam(data);
		data[PROTOCOL_SAM_H] = (byte) (sam >> 8);
		data[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		
		return data;
	}
	
	/**
	 * Matches a decoded 8-byte platform echo whose byte 2 is PLATFORM_GENERAL_ECHO.
	 */
	public static boolean robot_Get_General_Ack(byte[] data) {
		boolean result = false;
		
		if(data.length == FF_PROTOCOL_LEN) {
			int sam = sam(data);
			int datasam = (data[PROTOCOL_SAM_H] & 0xff) << 8 | (data[PROTOCOL_SAM_L] & 0xff);
			
			if(sam == datasam && data[1] == PLATFORM_ECHO_CTL && data[2] == PLATFORM_GENERAL_ECHO) {
				result = true;
			}
		}
		
		return result;
	}
	
	public static byte[] robot_Get_Model() {
		byte[] data = new byte[] {(byte) 0xff, PROTOCOL_PLATFORM_CTL, 0x11, 0x00, 0x00, 0x00, 0x00, (byte) 0xff}; 
		int sam = sam(data);
		data[PROTOCOL_SAM_H] = (byte) (sam >> 8);
		data[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		
		return data;
	}

	public static byte[] robot_Get_Protocol() {
		byte[] data = new byte[] {(byte) 0xff, PROTOCOL_PLATFORM_CTL, 0x13, 0x00, 0x00, 0x00, 0x00, (byte) 0xff}; 
		int sam = sam(data);
		data[PROTOCOL_SAM_H] = (byte) (sam >> 8);
		data[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		
		return data;
	}

	/**
	 * Takes a variable-length reply with no length check. The payload is bytes 7 up to, but not
	 * including, the last byte, so a 12-byte reply yields the 4 bytes at 7..10. A reply shorter
	 * than 8 bytes throws. The text is built with the platform default charset.
	 */
	public static String robot_Parse_Get_Model(byte[] data) {
		String s = null;
		int sam = sam(data);
		int datasam = (data[PROTOCOL_SAM_H] & 0xff) << 8 | (data[PROTOCOL_SAM_L] & 0xff);
		
		if(sam == datasam && data[1] == PLATFORM_ECHO_CTL && data[2] == PLATFORM_GETMODEL_ECHO) {
			int buf_len = data.length - FF_PROTOCOL_LEN;
			byte[] newdata = new byte[buf_len];
			System.arraycopy(data, 7, newdata, 0, newdata.length);
			s = new String(newdata);
		}
		
		return s;
	}
	
	/**
	 * Same layout as robot_Parse_Get_Model. The string it returns can be passed to
	 * robot_Is_Support.
	 */
	public static String robot_Parse_Get_Protocol(byte[] data) {
		String s = null;
		int sam = sam(data);
		int datasam = (data[PROTOCOL_SAM_H] & 0xff) << 8 | (data[PROTOCOL_SAM_L] & 0xff);
		
		if(sam == datasam && data[1] == PLATFORM_ECHO_CTL && data[2] == PLATFORM_GETPROTOCOL_ECHO) {
			int buf_len = data.length - FF_PROTOCOL_LEN;
			byte[] newdata = new byte[buf_len];
			System.arraycopy(data, 7, newdata, 0, newdata.length);
			s = new String(newdata);
		}
		
		return s;
	}
	
	public static byte[] robot_Get_Wifi() {
		byte[] data = new byte[] {(byte) 0xff, PROTOCOL_PLATFORM_CTL, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xff}; 
		int sam = sam(data);
		data[PROTOCOL_SAM_H] = (byte) (sam >> 8);
		data[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		
		return data;
	}
	
	/**
	 * The SSID must be 1..32 bytes in the default charset. The password must be empty or 8..63
	 * bytes, and null is treated as empty. Neither may contain '&' or ':', because '&' separates
	 * the two in the payload. For example, "abc" with "12345678" gives 7+3+1+8+1 = 20 bytes.
	 */
	public static byte[] robot_Set_Wifi(String wifi_name, String wifi_passwd) {
		byte[] newdata = null;
		
		if(wifi_name == null || wifi_name.getBytes().length < 1 || wifi_name.getBytes().length > 32) {
			return newdata;
		}
		
		if(null == wifi_passwd) {
			wifi_passwd = "";
		} else if(wifi_passwd.getBytes().length != 0 && (wifi_passwd.getBytes().length < 8 || wifi_passwd.getBytes().length > 63)) {
			return newdata;
		}

		if(wifi_name.indexOf("&") != -1 || wifi_name.indexOf(":") != -1 || wifi_passwd.indexOf("&") != -1 || wifi_passwd.indexOf(":") != -1) {
			return newdata;
		}
		
		int ssid_len = wifi_name.getBytes().length;
		int passwd_len = wifi_passwd.getBytes().length;
		
		// Byte 3 set to 0x01 separates this set request from robot_Get_Wifi, which has the same
		// subcommand 0x00 but byte 3 = 0.
		byte[] pkgHead = new byte[] {(byte) 0xff, PROTOCOL_PLATFORM_CTL, 0x00, 0x01, 0x00, 0x00, 0x00}; 
		int pkg_head_len = pkgHead.length;
		byte[] pkgTail = new byte[] {(byte) 0xff};
		int pkg_tail_len = pkgTail.length;
		newdata = new byte[pkg_head_len + ssid_len + 1 + passwd_len + pkg_tail_len];
		
		int offset = 0;
		System.arraycopy(pkgHead, 0, newdata, offset, pkg_head_len);
		offset += pkg_head_len;
		System.arraycopy(wifi_name.getBytes(), 0, newdata, offset, ssid_len);
		offset += ssid_len;
		System.arraycopy("&".getBytes(), 0, newdata, offset, 1);
		offset += 1;
		System.arraycopy(wifi_passwd.getBytes(), 0, newdata, offset, passwd_len);
		offset += passwd_len;
		System.arraycopy(pkgTail, 0, newdata, offset, pkg_tail_len);
		offset += pkg_tail_len;
		
		// The checksum covers the whole variable-length packet, including SSID and password bytes.
		int sam = sam(newdata);
		newdata[PROTOCOL_SAM_H] = (byte) (sam >> 8);
		newdata[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		
		return newdata;
	}
	
	/**
	 * Same extraction as robot_Parse_Get_Model, for the PLATFORM_GETWIFI_ECHO reply type.
	 */
	public static String robot_Parse_Get_Wifi(byte[] data) {
		String s = null;
		int sam = sam(data);
		int datasam = (data[PROTOCOL_SAM_H] & 0xff) << 8 | (data[PROTOCOL_SAM_L] & 0xff);
		
		if(sam == datasam && data[1] == PLATFORM_ECHO_CTL && data[2] == PLATFORM_GETWIFI_ECHO) {
			int buf_len = data.length - FF_PROTOCOL_LEN;
			byte[] newdata = new byte[buf_len];
			System.arraycopy(data, 7, newdata, 0, newdata.length);
			s = new String(newdata);
		}
		
		return s;
	}

	/**
	 * Platform subcommand 0xff with no argument.
	 */
	public static byte[] robot_Heart_Pulse_Packet() {
		byte[] data = new byte[] {(byte) 0xff, PROTOCOL_PLATFORM_CTL, (byte) 0xff, 0x00, 0x00, 0x00, 0x00, (byte) 0xff}; 
		int sam = sam(data);
		data[PROTOCOL_SAM_H] = (byte) (sam >> 8);
		data[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		
		return data;
	}
	
	public static byte[] robot_Set_Macaddr(byte[] macaddr) {
		byte[] newdata = null;
		
		if(macaddr.length != 6) {
			return newdata;
		}
		
		// Rejects any address whose first byte has its lowest bit set, which in IEEE 802 addresses
		// marks a group address. Java's % keeps the sign, so odd negative bytes give -1 and are
		// rejected too.
		if(macaddr[0] % 2 != 0) {
			return newdata;
		}
		
		// Rejects the all-zero address.
		if(macaddr[0] == macaddr[1] && macaddr[1] == macaddr[2] && macaddr[2] == macaddr[3] && macaddr[3] == macaddr[4] && macaddr[4] == macaddr[5] && macaddr[0] == 0) {
			return newdata;
		}
		
		byte[] pkgHead = new byte[] {(byte) 0xff, PROTOCOL_PLATFORM_CTL, 0x12, 0x00, 0x00, 0x00, 0x00}; 
		int pkg_head_len = pkgHead.length;
		byte[] pkgTail = new byte[] {(byte) 0xff};
		int pkg_tail_len = pkgTail.length;
		// 7-byte head, 6 address bytes at 7..12 and a tail at 13, 14 bytes in total.
		newdata = new byte[pkg_head_len + macaddr.length + pkg_tail_len];
		
		int offset = 0;
		System.arraycopy(pkgHead, 0, newdata, offset, pkg_head_len);
		offset += pkg_head_len;
		System.arraycopy(macaddr, 0, newdata, offset, macaddr.length);
		offset += macaddr.length;
		System.arraycopy(pkgTail, 0, newdata, offset, pkg_tail_len);
		offset += pkg_tail_len;
		
		int sam = sam(newdata);
		newdata[PROTOCOL_SAM_H] = (byte) (sam >> 8);
		newdata[PROTOCOL_SAM_L] = (byte) (sam & 0xff);
		
		return newdata;
	}

}
