/*
 * Defines the persistence contract for ZPushDBItem subclasses: single-item insert, update and
 * delete, a bulk load into a caller's list, and whole-table delete and update.
 */
package com.zm.push.local;

import java.util.ArrayList;

public interface ZPushDBInteface {

	public void insert( ZPushDBItem push );

	public void update( ZPushDBItem push );

	public void delete( ZPushDBItem push );
	
	public int load( ArrayList<ZPushDBItem> data );
	
	public void deleteAll( );
	
	public void deleteExpired();
	public void updateAll(ArrayList<ZPushDBItem> data);
}
