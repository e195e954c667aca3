/*
 * Builds the discovery key string at runtime from four 4-character blocks, each produced by its
 * own small routine, then laid out in a fixed block order by initKey. DeviceDiscoverManager passes
 * the result to RC4 to read device broadcasts, so any change to a block routine or to the order
 * changes the key and breaks decoding of every device's packets.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.support;

/**
 * 获取第三方设备认证的自动发现key
 *
 */

public class DeviceSecureKey {

  private DeviceSecureKey() {
  }

  private static char[] firstKey() {
    char[] data = new char[4];

    for (int i = 0; i < 4; i++) {
      data[i] = (char) ('A' + i);
    }

    return data;
  }

  private static char[] fourthKey() {
    char[] data = new char[4];
    int j = 0;
    // The range holds exactly four odd values, so j ends at 4 and every slot is filled.
    for (int i = 0x66; i < 0x6e; i++) {
      if (i % 2 == 1) {
        data[j] = (char) i;
        j++;
      }
    }

    return data;
  }

  public static String initKey() {
    //第一步,生成第一个key
    char[] firstKey = firstKey();
    //第二步,固定key,但是要排序
    char[] secondKey = secondKey();
    char[] thirdKey = thirdKey();
    char[] fourthKey = fourthKey();

    //第五步,生成最后的key
    char[] finalKey = new char[firstKey.length + secondKey.length + thirdKey.length + fourthKey.length];

    // Block j fills slots 4j to 4j+3: block 0 comes from fourthKey, 1 from thirdKey, 2 from
    // secondKey and 3 from firstKey, giving a 16-character key.
    for (int j = 0; j < 4; j++) {
      for (int ii = 0; ii < 4; ii++) {
        if (j == 0) {
          finalKey[j * 4 + ii] = fourthKey[ii];
        } else if (j % 2 == 0) {
          finalKey[j * 4 + ii] = secondKey[ii];
        } else if (j == 1) {
          finalKey[j * 4 + ii] = thirdKey[ii];
        } else if (j == 3) {
          finalKey[j * 4 + ii] = firstKey[ii];
        }
      }
    }

    return new String(finalKey);
  }

  /**
   * 对固定的4个字符进行排序<br/>
   * 第二步算法
   *
   * @return 排序后的char数组
   */
  private static char[] secondKey() {
    char[] data = new char[]{'X', 'X', 'X', 'X'};

    int t;
    //冒泡排序
    for (int i = 0; i < 3; i++) {
      for (int k = 0; k < 3 - i; k++) {
        if (data[k] > data[k + 1]) {
          t = data[k];
          data[k] = data[k + 1];
          data[k + 1] = (char) t;
        }
      }
    }

    return data;
  }

  private static char[] thirdKey() {
    //生成固定key
    char[] data = new char[4];
    for (int i = 0; i < 4; i++) {
      if (i % 2 == 0) {
        data[i] = (char) 'B';
      } else {
        data[i] = (char) 'F';
      }
    }

    return data;
  }

}
