/*
 * Value pair of root group and store ids. equals and hashCode both cover the two fields, so
 * configs with the same ids match as map keys.
 */
package com.dorsazo.callnum.meituan.bean;

import java.util.Objects;

public class ApiConfig {

  public String rootStoreId;

  public String rootGroupId;

  /**
   * Parameter order is group then store, the reverse of the field declarations.
   */
  public ApiConfig(String rootGroupId, String rootStoreId){
    this.rootGroupId = rootGroupId;
    this.rootStoreId = rootStoreId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ApiConfig apiConfig = (ApiConfig) o;
    return Objects.equals(rootGroupId, apiConfig.rootGroupId)&&Objects.equals(rootStoreId, apiConfig.rootStoreId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(rootGroupId,rootStoreId);
  }


  @Override
  public String toString() {
    return "ApiConfig{" +
            "rootGroupId='" + rootGroupId + '\'' +
            ", rootStoreId='" + rootStoreId + '\'' +
            '}';
  }
}
