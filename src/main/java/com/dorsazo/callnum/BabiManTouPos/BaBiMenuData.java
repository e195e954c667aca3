/*
 * Holds one menu category and its products in public fields, with no behaviour of its own.
 */
package com.dorsazo.callnum.BabiManTouPos;

import java.util.ArrayList;
import java.util.List;

public class BaBiMenuData {
    public CategoryDTO category;
    public List<ProductsDTO> products;
    /**
     * Both members start non-null, so a fresh instance has an empty category and an empty product
     * list.
     */
    public BaBiMenuData() {
        this.category = new CategoryDTO();
        this.products = new ArrayList<>();
    }

    public static class CategoryDTO {
        public String id;
        public String name;
        public String shopId;
    }

    public static class ProductsDTO {
        public String name;
        /**
         * Boxed types let price, sellOut and onSell stay null when a value is absent.
         */
        public Double price;
        public String spec;
        public Boolean sellOut;
        public String picture;
        public Boolean onSell;
    }
}
