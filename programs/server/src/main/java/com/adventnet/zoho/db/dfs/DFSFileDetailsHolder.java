/*
 * Holds the ids of one DFS file row while it is being encrypted. The fields are protected so that
 * DFSFileEncryption and its subclasses read them directly, and dbId stays null when the
 * four-argument constructor is used.
 */
package com.adventnet.zoho.db.dfs;

public class DFSFileDetailsHolder {
	protected Long dbId = null;
	protected Long zuId = null;
	protected Long pkId = null;
	protected String dfsBlockId = null;
	protected String dfsFilePath = null;
	
	public DFSFileDetailsHolder(Long zuId, Long pkId,String dfsBlockId, String dfsFilePath) {
		this.zuId=zuId;
		this.pkId=pkId;
		this.dfsBlockId=dfsBlockId;
		this.dfsFilePath=dfsFilePath;
	}
	public DFSFileDetailsHolder(Long dbId,Long zuId, Long pkId,String dfsBlockId, String dfsFilePath) {
		this(zuId,pkId,dfsBlockId,dfsFilePath);
		this.dbId=dbId;
	}
}
