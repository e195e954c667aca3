/*
 * Converts between bytes, hex and text for the serial clients. Bytes become upper-case hex pairs
 * and back, text becomes hex per char, and hex becomes GBK text. Parsing uses Integer.parseInt in
 * base 16, so an invalid digit throws NumberFormatException everywhere except hexStr2String, which
 * catches it.
 */
package com.selnodex.ComAssistant;

public class Utils {
    private static String Byte2Hex(Byte inByte){
        // Formatting a Byte with %02x gives its unsigned two digits, so -1 gives "FF" and 10 gives
        // "0A".
        return String.format("%02x",new Object[]{inByte}).toUpperCase();
    }

    private static byte HexToByte(String inHex){

        // Values from 128 to 255 wrap to negative bytes: "FF" gives -1.
        return (byte)Integer.parseInt(inHex,16);

    }


    public static String byteArrToHex(byte[] inBytArr){

        StringBuilder strBuilder = new StringBuilder();

        int j = inBytArr.length;

        for (int i=0; i<j;i++){
            strBuilder.append( Byte2Hex(Byte.valueOf(inBytArr[i])));
            strBuilder.append("");
        }

        return strBuilder.toString();
    }
    /**
     * An odd trailing digit is dropped and a bad pair leaves a 0 byte. If GBK decoding fails, the
     * input hex is returned unchanged.
     */
    public static String hexStr2String(String bytes) {

        /**把十六进制的字符串转化为普通字符串*/

        String bcd = bytes;

        int m = bcd.length()/2;

        byte[] data = new byte[m];

        for(int i = 0; i < m; i++) {

            try {

                data[i]= (byte) (Integer.parseInt(bcd.substring(i << 1, (i << 1) + 2), 16)&0xFF);

            }

            catch (Exception e) {

                e.printStackTrace();

            }

        }

        try {

            bcd= new String(data, "gbk");

        }

        catch (Exception e1) {

            e1.printStackTrace();

        }

        return bcd;

    }

    public static byte[] hexToByteArr(String inHex){
        byte[] result;
        int hexSrtLen = inHex.length();
        int i = 0;

        // odd length: pad with a leading zero
        if (isOdd(hexSrtLen) == 1){
            hexSrtLen++;
            result = new byte[hexSrtLen/2];
            inHex  ="0"+inHex;
        }
        else{
            result = new byte[hexSrtLen/2];
        }

        // Example: "ABC" is padded to "0ABC" and parsed as 0x0A, 0xBC.
        for (int bArrLen = 0; bArrLen < hexSrtLen; bArrLen += 2){
            result[i]= HexToByte(inHex.substring(bArrLen, bArrLen + 2));
            i++;
        }

        return result;
    }

    public static int hexToInt(String inHex){
        return Integer.parseInt(inHex,16);
    }

    private static int isOdd(int inMkVal){
        return inMkVal&1;
    }

    public static String stringToHexStr(String text){
        String hex2Str = "";

        for(int i =0 ;i< text.length();i++){
            // No padding is added: each char gives as many hex digits as its code needs. So 'A'
            // gives 41, a tab gives 9, and chars above 0xFF give three or four digits.
            hex2Str=hex2Str+Integer.toHexString(text.charAt(i));
        }
        return hex2Str;
    }


    public static String byteArrToHex(byte[] inBytArr, int offset, int byteCount) {
        StringBuilder strBuilder = new StringBuilder();
        // byteCount works as an exclusive end index, not a length: offset 2 and byteCount 5 cover
        // indices 2 to 4.
        for (int mIndex = offset; mIndex < byteCount; ++mIndex) {
            strBuilder.append(Byte2Hex(Byte.valueOf(inBytArr[mIndex])));
        }
        return strBuilder.toString();
    }

}
