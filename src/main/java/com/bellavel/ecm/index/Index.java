package com.bellavel.ecm.index;

import java.io.Serializable;

/**
 * Only name is required. type, async and compatVersion are constants with no setters.
 */
public class Index implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * getType() always returns "lucene", the same text as EIndexType.LUCENE's id, whatever rules
	 * or paths are set.
	 */
	private static final String TYPE = "lucene";
	private static final String ASYNC = "async";
	/**
	 * getCompatVersion() always reports 2.
	 */
	private static final long COMPAT_VERSION = 2;
	
	private final String name;
	
	// To include documents under the specified path or to omit documents under it
	private Boolean evaluatePathRestrictions;
	/**
	 * The array setters and getters store and hand back the caller's array itself. Changing an
	 * array afterwards changes this index's settings.
	 */
	private String[] includedPaths;
	private String[] excludedPaths;

	// Full-text extraction settings
	private Long blobSize;

	/**
	 * The wrapper types let a value stay null when the setting was never given.
	 */
	private Long maxFieldLength;
	
	private String indexPath;

	private String codec;
	
	private String persistence;
	
	private String path;
	
	// Rules for specific properties or path
	private IndexRule[] indexRules;
	private Agreggate[] agreggates;

	// Tika config
	private Tika tika;
	
	/**
	 * Every field except name starts as null until its setter is called.
	 */
	public Index(String name) {
		super();
		this.name = name;
	}

	/**
	 * @return the evaluatePathRestrictions
	 */
	public Boolean getEvaluatePathRestrictions() {
		return evaluatePathRestrictions;
	}

	/**
	 * @param evaluatePathRestrictions the evaluatePathRestrictions to set
	 */
	public void setEvaluatePathRestrictions(Boolean evaluatePathRestrictions) {
		this.evaluatePathRestrictions = evaluatePathRestrictions;
	}

	/**
	 * @return the includedPaths
	 */
	public String[] getIncludedPaths() {
		return includedPaths;
	}

	/**
	 * @param includedPaths the includedPaths to set
	 */
	public void setIncludedPaths(String[] includedPaths) {
		this.includedPaths = includedPaths;
	}

	/**
	 * @return the excludedPaths
	 */
	public String[] getExcludedPaths() {
		return excludedPaths;
	}

	/**
	 * @param excludedPaths the excludedPaths to set
	 */
	public void setExcludedPaths(String[] excludedPaths) {
		this.excludedPaths = excludedPaths;
	}

	/**
	 * @return the blobSize
	 */
	public Long getBlobSize() {
		return blobSize;
	}

	/**
	 * @param blobSize the blobSize to set
	 */
	public void setBlobSize(Long blobSize) {
		this.blobSize = blobSize;
	}

	/**
	 * @return the maxFieldLength
	 */
	public Long getMaxFieldLength() {
		return maxFieldLength;
	}

	/**
	 * @param maxFieldLength the maxFieldLength to set
	 */
	public void setMaxFieldLength(Long maxFieldLength) {
		this.maxFieldLength = maxFieldLength;
	}

	/**
	 * @return the indexPath
	 */
	public String getIndexPath() {
		return indexPath;
	}

	/**
	 * @param indexPath the indexPath to set
	 */
	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}

	/**
	 * @return the codec
	 */
	public String getCodec() {
		return codec;
	}

	/**
	 * @param codec the codec to set
	 */
	public void setCodec(String codec) {
		this.codec = codec;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return TYPE;
	}

	/**
	 * @return the async
	 */
	public String getAsync() {
		return ASYNC;
	}

	/**
	 * @return the compatVersion
	 */
	public long getCompatVersion() {
		return COMPAT_VERSION;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public IndexRule[] getIndexRules() {
		return indexRules;
	}

	public void setIndexRules(IndexRule[] indexRules) {
		this.indexRules = indexRules;
	}

	public Agreggate[] getAgreggates() {
		return agreggates;
	}

	public void setAgreggates(Agreggate[] agreggates) {
		this.agreggates = agreggates;
	}

	public Tika getTika() {
		return tika;
	}

	public void setTika(Tika tika) {
		this.tika = tika;
	}

	public String getPersistence() {
		return persistence;
	}

	public void setPersistence(String persistence) {
		this.persistence = persistence;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
}
