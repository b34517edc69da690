/*
 * Creates a random six-digit initial password for each given user number and hashes it with
 * SHA-256, salted with a fixed prefix plus that number. The portal user service receives the map
 * of numbers to hashes for registration, while the caller gets the plaintext passwords keyed by
 * number.
 */
package kd.hr.heo.formplugin.web.infocollection;

import java.security.SecureRandom;
import java.util.HashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.ShaUtils;
import kd.hr.heo.business.infocollection.PortalUserServiceHelper;

public class RegisterUserUtil {

    public static final String AESEncryptKey = "www.portal-vendor.example";

	private static final Log logger = LogFactory.getLog(RegisterUserUtil.class);
	private static final SecureRandom random = new SecureRandom();

	/**
	 * 返回的Map的key是传入的number，value是对应的初始密码
	 */
	public static HashMap<String, Object> registerUser(String[] numbers) {
		// A null array yields an empty map and makes no service calls.
		if (numbers == null) {
			return new HashMap<String, Object>();
		}
		int len = numbers.length;
		HashMap<String, Object> resultMap = new HashMap<>(len);
		HashMap<String, Object> registerMap = new HashMap<>(len);
		// updateEnable receives every number before any password exists, and addUser runs only
		// after the loop has filled registerMap.
		PortalUserServiceHelper.updateEnable(numbers);
		String number = null;
		for (int i = 0; i < len; i++) {
			number = numbers[i];
			String password = getPassword();
			// A number repeated in the array keeps only its last password in both maps.
			resultMap.put(number, password);
            String encryption = null;
            try
            {
                // The salt differs per user because the number is appended, e.g. number "1001"
                // gives AESEncryptKey followed by "1001".
                encryption = ShaUtils.hashingBySha256(password.trim(), AESEncryptKey + number);
            }
            catch (Exception e)
            {
                logger.error(e);
            }
			registerMap.put(number, encryption);
		}
		PortalUserServiceHelper.addUser(registerMap);
		return resultMap;
	}

	public static String getPassword() {
		StringBuilder password = new StringBuilder();
		// Each of the six digits is drawn independently from 0 to 9, so leading zeros are kept,
		// e.g. "042917".
		for (int i = 0; i < 6; i++) {
			password.append(random.nextInt(10));
		}
		return password.toString();
	}
}
