/*
 * Records storage use for one film: a label, occupied and total counts, a persist flag and a path.
 * Instances sort by occupied ascending.
 */
package ru.quasatec.model;

public class FilmSpaceInfo implements Comparable<FilmSpaceInfo> {
	private Long id;
	private String label;
	private long occupied;
	private long total;
	private boolean persist;
	private String path;
	
	public FilmSpaceInfo() {}
	
	public FilmSpaceInfo(Long id, String label, long occupied,
			long total, boolean persist, String path) {
		super();
		this.id = id;
		this.label = label;
		this.occupied = occupied;
		this.total = total;
		this.persist = persist;
		this.path = path;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public long getOccupied() {
		return occupied;
	}

	public void setOccupied(long occupied) {
		this.occupied = occupied;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public boolean isPersist() {
		return persist;
	}

	public void setPersist(boolean persist) {
		this.persist = persist;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public int compareTo(FilmSpaceInfo another) {
		long oc = another.getOccupied();
		return (oc != occupied ? (oc > occupied ? -1 : 1) : 0);
	}

	@Override
	public String toString() {
		return "FilmSpaceInfo [id=" + id + ", label=" + label + ", occupied=" + occupied + ", total=" + total
				+ ", persist=" + persist + "]";
	};
}
