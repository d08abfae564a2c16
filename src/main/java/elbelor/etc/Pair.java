/*
 * Holds two values of any types, set once at construction and read by getters.
 */
package elbelor.etc;

public class Pair<K, V> {
	private K k;
	private V v;

	public Pair(K k, V v) {
		this.k = k;
		this.v = v;
	}

	public K getK() {
		return k;
	}

	public V getV() {
		return v;
	}
}
