/*
 * Static helpers for null-tolerant work on lists, sets and maps: copying, filtering,
 * de-duplicating, merging and comparing. Most methods treat a null or empty input as nothing to do
 * and return an empty list, false or a default instead of throwing. Some of those empty lists come
 * from Collections.emptyList() and cannot be modified, while others are new ArrayLists. The small
 * callback interfaces at the end carry per-element logic into these loops, and Compare lets
 * listEqual and setEqual replace equals with a custom test.
 */
package com.sankuai.ng.commonutils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CollectionsUtils {

    private CollectionsUtils() {
    }

    /**
     * Returns a new, modifiable ArrayList holding copyObject.copy of each element in order; a null
     * or empty list or a null copier also gives a new empty ArrayList.
     */
    public static <T> List<T> copyList(List<T> mList, CopyObject<T> copyObject) {
        if (isEmpty(mList) || copyObject == null) {
            return new ArrayList<>();
        }
        List<T> copyList = new ArrayList<>();
        for (T t : mList) {
            copyList.add(copyObject.copy(t));
        }
        return copyList;
    }

    /**
     * 过滤符合条件的元素
     *
     * @param mList    列表
     * @param transfer 过滤条件
     */
    public static <T> List<T> filter(List<T> mList, Transfer<T> transfer) {
        // The empty result here is Collections.emptyList(), which rejects add, unlike the
        // ArrayList returned when the input has elements.
        if (isEmpty(mList) || transfer == null) {
            return Collections.emptyList();
        }
        List<T> tList = new ArrayList<>();
        for (T t : mList) {
            if (transfer.filter(t)) {
                tList.add(t);
            }
        }
        return tList;
    }

    @Deprecated
    public static <T> T firstObj(List<T> mList) {
        if (isEmpty(mList)) {
            throw new IllegalArgumentException();
        }
        return mList.get(0);
    }

    /**
     * 获取列表的第一个对象
     *
     * @param defaultObj 默认对象
     */
    public static <T> T getFirst(List<T> mList, T defaultObj) {
        if (isEmpty(mList)) {
            return defaultObj;
        }
        return mList.get(0);
    }

    /**
     * is all empty
     */
    public static boolean isAllEmpty(Collection mList, Collection... list) {
        // True only when mList and every varargs collection are null or empty; with no varargs it
        // reduces to isEmpty(mList).
        if (mList != null && !mList.isEmpty()) {
            return false;
        }

        for (Collection collection : list) {
            if (collection != null && !collection.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * is empty
     *
     * @param mList mList
     * @return boolean
     */
    public static boolean isEmpty(Collection mList) {
        return mList == null || mList.isEmpty();
    }

    @Deprecated
    public static <T, D> List<D> listAttribute(List<T> mList, AttributeWith<T, D> attribute) {
        if (isEmpty(mList) || attribute == null) {
            return Collections.emptyList();
        }
        List<D> attr = new ArrayList<>();
        for (T t : mList) {
            // getAttribute is called twice per element, and duplicates are dropped by a linear
            // contains check, so attributes a, b, a give [a, b] in first-seen order.
            if (!attr.contains(attribute.getAttribute(t))) {
                attr.add(attribute.getAttribute(t));
            }
        }
        return attr;
    }

    /**
     * list equal
     *
     * @param ft ft
     * @param st st
     * @return boolean
     */
    public static <T> boolean listEqual(List<T> ft, List<T> st) {
        // Uses equals on the first element; null pairs and nested lists are handled in the
        // three-argument overload before this is reached.
        Compare<T> comparator = new Compare<T>() {
            @Override
            public boolean equal(T ft, T st) {
                return ft.equals(st);
            }
        };
        return listEqual(ft, st, comparator);
    }

    /**
     * @param mList         mList
     * @param attributeWith fun
     * @param <Source>      T
     * @param <Result>      D
     * @return List<D>
     */
    public static <Source, Result> List<Result> listNotNullField(List<Source> mList,
        Function<Source, Result> attributeWith) {
        if (isEmpty(mList) || attributeWith == null) {
            return Collections.emptyList();
        }
        List<Result> attr = new ArrayList<>();
        Result value;
        // Null elements are skipped before transferTo runs, and null or already collected results
        // are dropped, so results keep first-seen order without repeats.
        for (Source t : mList) {
            if (t != null) {
                value = attributeWith.transferTo(t);
                if (value != null && !attr.contains(value)) {
                    attr.add(value);
                }
            }
        }
        return attr;
    }

    /**
     * this method包含check空个list，谨慎使用
     *
     * @param mList mList
     * @param <T>   T
     * @return List<T>
     */
    public static <T> List<T> mergeList(List<T>... mList) {
        // Null list arguments are skipped, so mergeList(a, null, b) returns a's elements then b's
        // in a new ArrayList; only a null or empty varargs array yields the unmodifiable empty
        // list.
        if (mList == null || mList.length == 0) {
            return Collections.emptyList();
        }

        List<T> list = new ArrayList<>();
        for (List<T> entity : mList) {
            if (!isEmpty(entity)) {
                list.addAll(entity);
            }
        }
        return list;
    }

    /**
     * not in left
     *
     * @param ft ft
     * @param st st
     * @return Set<T>
     */
    public static <T> Set<T> notInLeft(Set<T> ft, Set<T> st) {
        // Collects the elements of st that ft also contains, the intersection: for ft {1, 2} and
        // st {2, 3} the result is {2}. Both sets must be non-null.
        Set<T> result = new HashSet<>();
        for (T s : st) {
            if (ft.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    public static <T> List<T> pickRandom(List<T> list, int num) {
        // Shuffles a LinkedList copy so the caller's list keeps its order; subList throws
        // IndexOutOfBoundsException when num is negative or larger than the list size.
        List<T> listTemp = new LinkedList<>(list);
        Collections.shuffle(listTemp);
        return listTemp.subList(0, num);
    }

    /**
     * remove and return not in left
     *
     * @param ft ft
     * @param st st
     * @return List<T>
     */
    public static <K, V> List<V> removeAndReturnNotInLeft(Map<K, List<V>> ft, Map<K, List<V>> st) {
        List<V> result = new ArrayList<>();
        // Keys present in both maps are removed from st through its key-set iterator, which
        // deletes the whole entry, and their value lists are concatenated. For ft keys {a} and st
        // {a: [1], b: [2]}, the result is [1] and st keeps only b.
        Set<K> notInLeft = notInLeft(ft.keySet(), st.keySet());
        Iterator<K> iterator = st.keySet().iterator();
        while (iterator.hasNext()) {
            K key = iterator.next();
            if (notInLeft.contains(key)) {
                result.addAll(st.get(key));
                iterator.remove();
            }
        }
        return result;
    }

    public static <T> void removeDuplicate(List<T> mList) {
        // Duplicates by equals and hashCode disappear, but the remaining order follows the set's
        // iteration order, not the original one; the list must support clear and addAll.
        HashSet set = new HashSet(mList);
        mList.clear();
        mList.addAll(set);
    }

    public static <T> T removeFirstObj(List<T> mList) {
        if (isEmpty(mList)) {
            return null;
        }
        // A null return means either an empty list or a stored null head element.
        return mList.remove(0);
    }

    public static <T> boolean rightChildInLeft(Collection<T> left, Collection<T> right) {
        // The varargs isEmpty is true when either collection is null or empty, so this answers
        // false in those cases; otherwise true as soon as one element of right is in left.
        if (isEmpty(left, right)) {
            return false;
        }

        for (T r : right) {
            if (left.contains(r)) {
                return true;
            }
        }

        return false;
    }

    public static <T> boolean setEqual(Set<T> ft, Set<T> st) {
        Compare<T> comparator = new Compare<T>() {
            @Override
            public boolean equal(T ft, T st) {
                return ft.equals(st);
            }
        };
        return setEqual(ft, st, comparator);
    }

    @Deprecated
    public static boolean isEmpty(Collection mList, Collection... list) {
        if (mList == null || mList.isEmpty()) {
            return true;
        }

        for (Collection collection : list) {
            if (collection == null || collection.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    public interface Compare<T> {
        boolean equal(T ft, T st);
    }

    public static <T> boolean listEqual(List<T> ft, List<T> st, Compare<T> comparator) {
        // The same reference, including both null, counts as equal; after that a single null
        // fails.
        if (ft == st) {
            return true;
        }

        if (ft == null || st == null) {
            return false;
        }

        if (ft.size() != st.size()) {
            return false;
        }

        int size = ft.size();
        T f;
        T s;
        for (int i = 0; i < size; i++) {
            f = ft.get(i);
            s = st.get(i);
            // Identical references, including two nulls, skip the comparator, and a single null
            // fails. Two List elements recurse through the two-argument listEqual, which uses
            // equals rather than the given comparator.
            if (f != s) {
                if (f == null || s == null) {
                    return false;
                }
                if (f instanceof List && s instanceof List) {
                    if (!listEqual((List) f, (List) s)) {
                        return false;
                    }
                } else {
                    if (f != s) {
                        if (!comparator.equal(f, s)) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    public static <T> boolean setEqual(Set<T> ft, Set<T> st, Compare<T> comparator) {
        if (ft == st) {
            return true;
        }

        // A null set counts as size 0, so null and an empty set are equal.
        int ftSize = ft == null ? 0 : ft.size();
        int stSize = st == null ? 0 : st.size();

        if (ftSize != stSize) {
            return false;
        }

        if (ftSize == 0) {
            return true;
        }

        // Each element of ft must match some element of st; a null in ft only matches a null in st
        // because the comparator is never called with a null first argument.
        for (T f : ft) {
            boolean found = false;
            for (T s : st) {
                if (f == s || (f != null && comparator.equal(f, s))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }

        return true;
    }

    public static boolean isEmpty(Map records) {
        return records == null || records.isEmpty();
    }

    public interface CopyObject<T> {
        T copy(T t);
    }

    public interface Transfer<T> {
        boolean filter(T t);
    }

    /**
     * attribute with
     *
     * @param <T> t
     * @param <D> d
     */
    @Deprecated
    public interface AttributeWith<T, D> {
        D getAttribute(T t);
    }

    /**
     * transfer to
     *
     * @param <T> t
     * @param <D> d
     */
    public interface Function<T, D> {
        D transferTo(T t);
    }
}
