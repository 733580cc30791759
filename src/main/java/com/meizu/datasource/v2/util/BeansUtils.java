/*
 * Copies values from a Properties table onto the matching JavaBean setters of a target object.
 * Along the way it decrypts values marked as ciphertext and converts string values to the setter's
 * primitive or wrapper type. overwriteAccessibleProperties drives the flow: introspection finds
 * the properties, decrypt may turn an AES Base64 value back into text, and toObject, with toChar
 * and toInt, does the string conversion. Decryption runs only when two JVM system properties are
 * set: an enable flag equal to "true" ignoring case, and a key string.
 */
package com.meizu.datasource.v2.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class BeansUtils {
	
	
	private BeansUtils(){}
	
	public static void overwriteAccessibleProperties(Properties sourceProps,Object destBean){
        @SuppressWarnings("unchecked")
		Set<Object> propNames = sourceProps.keySet();
        BeanInfo bi = null;
        try {
            // Stopping at Object.class leaves out getClass, so only properties declared below
            // Object can match.
            bi = Introspector.getBeanInfo(destBean.getClass(),Object.class);
        } catch (IntrospectionException ex) {
            throw new RuntimeException(ex);
        }
        PropertyDescriptor[] pds = bi.getPropertyDescriptors();
        int sz = pds.length;
        for(int i=0; i<sz; i++) {
            PropertyDescriptor pd = pds[i];
            String name = pd.getName();
            if (propNames.contains(name)) {
                // get is the Hashtable lookup, so Properties defaults are not consulted;
                // properties with no setter are skipped without error.
                Object val = sourceProps.get(name);
                if (null != val) {
                    val = decrypt(val);
                    Method setter = pd.getWriteMethod();
                    if (null != setter) {
                        Class<?> type = pd.getPropertyType();
                        try{
	                        // A string is converted only when the property is not itself a String,
	                        // e.g. "8080" for an int port becomes Integer 8080, which reflection
	                        // unboxes; any other value is passed as is, and invoke failures
	                        // surface as RuntimeException.
	                        if (String.class == val.getClass() && String.class != type) {
	                            setter.invoke(destBean, toObject((String)val, type));
	                        } else {
	                            setter.invoke(destBean, val);
	                        }
                        }catch(Exception ex){
                        	throw new RuntimeException(ex);
                        }
                    }
                }
            }
        }
    }
	
	/**
	 * Each primitive and its wrapper map to the wrapper's valueOf, and any other class throws
	 * IllegalArgumentException; Boolean yields false for any text other than "true" ignoring case,
	 * and bad numbers throw NumberFormatException.
	 */
	public static Object toObject(String v, Class<?> classz) {
        if (String.class == classz)  return v;

        if (byte.class == classz || Byte.class == classz){
            return Byte.valueOf(v);
        }
        if (boolean.class == classz || Boolean.class == classz){
            return Boolean.valueOf(v);
        }
        if (char.class == classz || Character.class == classz){
            return new Character(toChar(v));
        }
        if (short.class == classz || Short.class == classz){
            return Short.valueOf(v);
        }
        if (int.class == classz || Integer.class == classz){
            return Integer.valueOf(v);
        }
        if (long.class == classz || Long.class == classz){
            return Long.valueOf(v);
        }
        if (float.class == classz || Float.class == classz){
            return Float.valueOf(v);
        }
        if (double.class == classz || Double.class == classz){
            return Double.valueOf(v);
        }

        throw new IllegalArgumentException("Cannot coerce to type: " + classz.getName());
    }

    /**
     * Trimmed single-character text is that character, while longer text is read as a character
     * code, so "65" gives the char with code 65 and "7.9" gives code 7; blank input reaches toInt
     * and throws NumberFormatException.
     */
    public static char toChar(String v) {
        if (1 == (v = v.trim()).length()){
        	return v.charAt(0);
        }else{
        	return (char)toInt(v);
        }
    }
    
    public static int toInt(String v) {
        try{
            return Integer.valueOf(v);
        } catch(NumberFormatException ex){
        	// Fallback for decimal text: "3.7" fails Integer.valueOf, parses as the double 3.7 and
        	// truncates to 3; text that is not numeric at all throws from here.
        	return Double.valueOf(v).intValue();
        }
    }
    
    /**
     * 进行解密,如果properties配置文件开启了加密,配置文件中的值为密文,则会进行解密,否则直接返回
     * @param val 配置文件中的val
     * @return 解密之后的值
     */
    private static Object decrypt(Object val){
    	// Only strings can hold ciphertext; every other value is returned untouched.
    	if(String.class != val.getClass()){
    		return val;
    	}
    	String enSwitch = System.getProperty("com.meizu.properties.encrypt");
    	String encryptKey = System.getProperty("com.meizu.properties.key");
    	if (!"true".equalsIgnoreCase(enSwitch) || null == encryptKey) {
    		return val;
    	}
    	try{
    		String ciphertext = (String)val;
            // Values without the marker stay plain even with decryption on; the seven characters
            // dropped below are the marker's length, so the marker is expected at the start.
            int cipherIdx = ciphertext.indexOf("cipher:");
            if (-1 == cipherIdx) {
                return val;
            }
    		String transformation = "AES";
    		Cipher cipher = Cipher.getInstance(transformation);
    		SecretKeySpec sks = new SecretKeySpec(makeKey(encryptKey), transformation);
    		cipher.init(Cipher.DECRYPT_MODE, sks, cipher.getParameters());
    		byte[] plaintxt = cipher.doFinal(Base64Coder.decode(ciphertext.substring(7)));
    		return new String(plaintxt,"UTF-8");
    	}catch(Exception ex){
    		// Any Base64, key or padding failure aborts the property copy, with the value in the
    		// message.
    		throw new RuntimeException("Error value: "+val, ex);
    	}
    }
    
    private static byte[] makeKey(String encryptKey) throws Exception{
    	// The key is always 16 bytes: the key string's UTF-8 bytes are copied in, a shorter key
    	// leaves the remaining bytes zero, and a longer one is cut to its first 16 bytes.
    	byte[] dest = new byte[16];
    	byte[] src = encryptKey.getBytes("UTF-8");
		if (src.length <= dest.length) {
			System.arraycopy(src, 0, dest, 0, src.length);
		} else {
			System.arraycopy(src, 0, dest, 0, dest.length);
		}
		return dest;
    }
}
