package elbelor.etc;

// progress of a long job (load, decode, volume build)
public interface ProgressListener {
	void beg();

	// cur: 0..1 fraction
	boolean run(double cur);

	void succeeded(Object result);

	void failed(String reason);

	void cancelled();

	void information(String message);
}
