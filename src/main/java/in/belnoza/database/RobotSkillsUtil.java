/*
 * Stores robot skills in a content provider and converts them to and from JSON, one row per
 * action, with the skill's id, image and select status repeated on every row of that skill.
 * Incoming JSON holds skill_id, skill_img, select_status and an "actions" array, each action
 * carrying action_id, servo values, action_order and action_execute_time. The add and update entry
 * points check whether a skill or action already exists, then insert or update rows. The query
 * methods rebuild the JSON from rows sorted by action_order. All calls share one cached
 * ContentResolver that the public entry points fetch on first use.
 */
package in.belnoza.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import in.belnoza.R;
import in.belnoza.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RobotSkillsUtil {
	/**
	 * Loaded from the defaultSkills string array on the first addDefaultSkills call and reused
	 * afterwards, so a later Context never reloads it.
	 */
	private static String[] defaultSkillJsonArray = null;
	/**
	 * Shared by every method; the private helpers, updateSkillLogo and updateSelectStatus use it
	 * without fetching it, so an entry point that sets it must run first.
	 */
	private static ContentResolver resolver;
	
	/**
	 * Parses each resource entry as one skill JSON and inserts all of its actions only when no row
	 * with that skill_id exists yet.
	 */
	public static void addDefaultSkills(Context context){		
		if(defaultSkillJsonArray == null){
			defaultSkillJsonArray = context.getResources().getStringArray(R.array.defaultSkills);
		}
		
		if(resolver == null){
			resolver =  AppActivity.getResolver();
		}
		
		try {
			for(int i=0; i<defaultSkillJsonArray.length; i++){			
				String skillJsonString = defaultSkillJsonArray[i];
				JSONObject skillObj = new JSONObject(skillJsonString);
				int skillId = skillObj.getInt("skill_id");
							
				// An existing skill is skipped whole, so changed actions in the resource never
				// reach skills already stored.
				if(isNewSkill(skillId)){
					addDefaultSkill(skillObj);
				}			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inserts the whole skill if its id is unknown; otherwise each action is inserted when new or
	 * overwritten when its skill_id and action_id pair already has a row.
	 */
	public static void addSingleSkill(String skillJsonString){
		if(resolver == null){
			resolver =  AppActivity.getResolver();
		}
		try {
			JSONObject skillObj = new JSONObject(skillJsonString);
			int skillId = skillObj.getInt("skill_id");
			
			if(isNewSkill(skillId)){
				addDefaultSkill(skillObj);
			}else{
				JSONArray actionJsonArray = skillObj.getJSONArray("actions");
				for(int i=0; i<actionJsonArray.length(); i++){
					JSONObject actionObj = actionJsonArray.getJSONObject(i);		
					int actionId = actionObj.getInt("action_id");
					
					if(isNewAction(skillId, actionId)){
						// addAction gets the whole skill object and the index so it can copy
						// skill_img and select_status onto the new row; the skill JSON must
						// therefore carry select_status too.
						addAction(skillObj, i, actionJsonArray.length());
					}else{
						updateAction(skillId, actionObj);
					}
				}  
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the skill with id 100 as JSON; if no rows match, the object stays empty and "{}" is
	 * returned.
	 */
	public static String getRemoteSkill(){
		if(resolver == null){
			resolver =  AppActivity.getResolver();
		}
		String result = "";
		
		try {
			String selection = "skill_id=?";
			String[] selectionArgs = new String[]{"100"};
			
			Cursor actionCursor = resolver.query(RobotSkills.CONTENT_URI, null, selection, selectionArgs, "action_order ASC");
			JSONObject skillObj = new JSONObject();
			JSONArray actionsJsonArray = new JSONArray();
			actionCursor.moveToFirst();	
			while(!actionCursor.isAfterLast()){
				// The skill-level fields, including the action_order of the lowest-ordered row,
				// come only from the first row, since every row of a skill repeats them.
				if(actionCursor.isFirst()){
					int skillId = actionCursor.getInt(actionCursor.getColumnIndex("skill_id"));
					String skillImg = actionCursor.getString(actionCursor.getColumnIndex("skill_img"));
					boolean selectStatus = actionCursor.getInt(actionCursor.getColumnIndex("select_status")) > 0;
					int actionOrder = actionCursor.getInt(actionCursor.getColumnIndex("action_order"));
					skillObj.put("skill_id", skillId);
					skillObj.put("skill_img", skillImg);
					skillObj.put("select_status", selectStatus);
					skillObj.put("action_order", actionOrder);									
				}

				JSONObject actionObj = new JSONObject(); 
				// Each row becomes one action object with servo_0 up to servo_(CURRENT_SERVO_NUM -
				// 1); for example, with CURRENT_SERVO_NUM of 9 it reads servo_0 through servo_8.
				// action_id and the execute time are put on every pass, with the same row values
				// each time.
				for(int j=0; j<Constants.CURRENT_SERVO_NUM; j++){
					int actionId = actionCursor.getInt(actionCursor.getColumnIndex("action_id"));					
					int actionExecuteTime = actionCursor.getInt(actionCursor.getColumnIndex("action_execute_time"));
					actionObj.put("action_id", actionId);
					actionObj.put("action_execute_time", actionExecuteTime);
					
					int servoValue = actionCursor.getInt(actionCursor.getColumnIndex("servo_" + j));							
					actionObj.put("servo_" + j, servoValue);
				}
				actionsJsonArray.put(actionObj);						
				// Putting the same array again after each row keeps "actions" present once at
				// least one row exists; an empty result has no "actions" key.
				skillObj.put("actions", actionsJsonArray);						
				actionCursor.moveToNext();
			}
			actionCursor.close();
			
			result = skillObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * Same conversion as getRemoteSkill, but for skill id 99.
	 */
	public static String getLaunchSkill(){
		if(resolver == null){
			resolver =  AppActivity.getResolver();
		}
		String result = "";
		
		try {
			String selection = "skill_id=?";
			String[] selectionArgs = new String[]{"99"};
			
			Cursor actionCursor = resolver.query(RobotSkills.CONTENT_URI, null, selection, selectionArgs, "action_order ASC");
			JSONObject skillObj = new JSONObject();
			JSONArray actionsJsonArray = new JSONArray();
			actionCursor.moveToFirst();	
			while(!actionCursor.isAfterLast()){
				if(actionCursor.isFirst()){
					int skillId = actionCursor.getInt(actionCursor.getColumnIndex("skill_id"));
					String skillImg = actionCursor.getString(actionCursor.getColumnIndex("skill_img"));
					boolean selectStatus = actionCursor.getInt(actionCursor.getColumnIndex("select_status")) > 0;
					int actionOrder = actionCursor.getInt(actionCursor.getColumnIndex("action_order"));
					skillObj.put("skill_id", skillId);
					skillObj.put("skill_img", skillImg);
					skillObj.put("select_status", selectStatus);
					skillObj.put("action_order", actionOrder);									
				}

				JSONObject actionObj = new JSONObject();
				for(int j=0; j<Constants.CURRENT_SERVO_NUM; j++){
					int actionId = actionCursor.getInt(actionCursor.getColumnIndex("action_id"));					
					int actionExecuteTime = actionCursor.getInt(actionCursor.getColumnIndex("action_execute_time"));
					actionObj.put("action_id", actionId);
					actionObj.put("action_execute_time", actionExecuteTime);
					
					int servoValue = actionCursor.getInt(actionCursor.getColumnIndex("servo_" + j));							
					actionObj.put("servo_" + j, servoValue);
				}
				actionsJsonArray.put(actionObj);						
				skillObj.put("actions", actionsJsonArray);						
				actionCursor.moveToNext();
			}
			actionCursor.close();
			
			result = skillObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
		
	/**
	 * True when no row has this skill_id; only the row count matters, so the projection is just
	 * skill_id.
	 */
	private static boolean isNewSkill(int skillId){
		boolean result = false;
		String projection[] = new String[]{"skill_id"};
		String selection = "skill_id=?";
		String[] selectionArgs = new String[]{skillId + ""};
		Cursor cursor = resolver.query(RobotSkills.CONTENT_URI, projection, selection, selectionArgs, null);
		
		if(cursor.getCount() == 0){
			cursor.close();
			result = true;
		}else{
			cursor.close();
			result = false;
		}
		
		return result;
	}
	

	/**
	 * Unlike addSingleSkill, skips the whole-skill existence check: each action is inserted or
	 * updated on its own.
	 */
	public static void addSkill(String SkillJsonString){		
		if(resolver == null){
			resolver =  AppActivity.getResolver();
		}
		try {
			JSONObject skillObj = new JSONObject(SkillJsonString);
			int skillId = skillObj.getInt("skill_id");
			// skill_img is read before any write, so a skill JSON without it fails with no rows
			// changed.
			String skillImg = skillObj.getString("skill_img");
			JSONArray actionJsonArray = skillObj.getJSONArray("actions");
			for(int i=0; i<actionJsonArray.length(); i++){
				JSONObject actionObj = actionJsonArray.getJSONObject(i);		
				int actionId = actionObj.getInt("action_id");
				
				if(isNewAction(skillId, actionId)){
					addAction(skillObj, i, actionJsonArray.length());
				}else{
					updateAction(skillId, actionObj);
					// The image is refreshed on every row of the skill, but only in this branch,
					// when at least one sent action already exists.
					updateSkillLogo(skillId, skillImg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only changes action_order of actions already stored; actions with no row are ignored rather
	 * than inserted.
	 */
	public static void updateSkillActionsOrder(String SkillJsonString){		
		if(resolver == null){
			resolver =  AppActivity.getResolver();
		}
		try {
			JSONObject skillObj = new JSONObject(SkillJsonString);
			int skillId = skillObj.getInt("skill_id");
			JSONArray actionJsonArray = skillObj.getJSONArray("actions");
			for(int i=0; i<actionJsonArray.length(); i++){
				JSONObject actionObj = actionJsonArray.getJSONObject(i);		
				int actionId = actionObj.getInt("action_id");
				
				if(!isNewAction(skillId, actionId)){
					updateActionOrder(skillId, actionObj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when no row matches both skill_id and action_id; the same action_id under another skill
	 * does not count.
	 */
	private static boolean isNewAction(int skillId, int actionId){
		boolean result = false;
		String projection[] = new String[]{"skill_id"};
		String selection = "skill_id=? and action_id=?";
		String[] selectionArgs = new String[]{skillId + "", actionId + ""};
		Cursor cursor = resolver.query(RobotSkills.CONTENT_URI, projection, selection, selectionArgs, null);
		
		if(cursor.getCount() == 0){
			cursor.close();
			result = true;
		}else{
			cursor.close();
			result = false;
		}
		
		return result;
	}
	
	
	/**
	 * Writes one row per action, copying the skill's id, image and select status onto each row;
	 * the nine columns servo_0 to servo_8 are always required in each action, whatever
	 * CURRENT_SERVO_NUM is.
	 */
	private static void addDefaultSkill(JSONObject skillObj) throws JSONException{	
		int skillId = skillObj.getInt("skill_id");
		String skillImg = skillObj.getString("skill_img");
		boolean selectStatus = skillObj.getBoolean("select_status");
		
		JSONArray actionJsonArray = skillObj.getJSONArray("actions");
		for(int i=0; i<actionJsonArray.length(); i++){
			JSONObject actionObj = actionJsonArray.getJSONObject(i);		
			int actionId = actionObj.getInt("action_id");
			int servo_0 = actionObj.getInt("servo_0"); 
			int servo_1 = actionObj.getInt("servo_1"); 
			int servo_2 = actionObj.getInt("servo_2"); 
			int servo_3 = actionObj.getInt("servo_3"); 
			int servo_4 = actionObj.getInt("servo_4"); 
			int servo_5 = actionObj.getInt("servo_5"); 
			int servo_6 = actionObj.getInt("servo_6"); 
			int servo_7 = actionObj.getInt("servo_7");
			int servo_8 = actionObj.getInt("servo_8");
			int action_order = actionObj.getInt("action_order");
			int action_execute_time = actionObj.getInt("action_execute_time");

			ContentValues values=new ContentValues();
			values.put("skill_id", skillId);
		    values.put("skill_img", skillImg);
		    values.put("action_id", actionId);
		    values.put("servo_0",servo_0);
		    values.put("servo_1",servo_1);
		    values.put("servo_2",servo_2);
		    values.put("servo_3",servo_3);
		    values.put("servo_4",servo_4);
		    values.put("servo_5",servo_5);
		    values.put("servo_6",servo_6);
		    values.put("servo_7",servo_7);
		    values.put("servo_8",servo_8);
		    // The Boolean goes in through ContentValues, and the readers treat any stored int
		    // above zero as true.
		    values.put("select_status", selectStatus);
		    values.put("action_order", action_order);
		    values.put("action_execute_time", action_execute_time);
		    resolver.insert(RobotSkills.CONTENT_URI, values);
		}	
	}
	
	/**
	 * Inserts only the action at newActionIndex; every key read below must be present or nothing
	 * is inserted for it.
	 */
	private static void addAction(JSONObject skillObj, int newActionIndex, int actionsTotal) throws JSONException{	
		int skillId = skillObj.getInt("skill_id");
		String skillImg = skillObj.getString("skill_img");
		boolean selectStatus = skillObj.getBoolean("select_status");
		
		JSONArray actionJsonArray = skillObj.getJSONArray("actions");
		
		JSONObject actionObj = actionJsonArray.getJSONObject(newActionIndex);		
		int actionId = actionObj.getInt("action_id");
		int servo_0 = actionObj.getInt("servo_0"); 
		int servo_1 = actionObj.getInt("servo_1"); 
		int servo_2 = actionObj.getInt("servo_2"); 
		int servo_3 = actionObj.getInt("servo_3"); 
		int servo_4 = actionObj.getInt("servo_4"); 
		int servo_5 = actionObj.getInt("servo_5"); 
		int servo_6 = actionObj.getInt("servo_6"); 
		int servo_7 = actionObj.getInt("servo_7");
		int servo_8 = actionObj.getInt("servo_8");
		int action_order = actionObj.getInt("action_order");
		int action_execute_time = actionObj.getInt("action_execute_time");

		ContentValues values=new ContentValues();
		values.put("skill_id", skillId);
	    values.put("skill_img", skillImg);
	    values.put("action_id", actionId);
	    values.put("servo_0",servo_0);
	    values.put("servo_1",servo_1);
	    values.put("servo_2",servo_2);
	    values.put("servo_3",servo_3);
	    values.put("servo_4",servo_4);
	    values.put("servo_5",servo_5);
	    values.put("servo_6",servo_6);
	    values.put("servo_7",servo_7);
	    values.put("servo_8",servo_8);
	    values.put("select_status", selectStatus);
	    values.put("action_order", action_order);
	    values.put("action_execute_time", action_execute_time);
	    resolver.insert(RobotSkills.CONTENT_URI, values);
	}
	
	/**
	 * Matches rows by skill_id and action_id, so only that action of the skill gets the new servo
	 * values, order and execute time.
	 */
	private static void updateAction(int skillId, JSONObject actionObj) throws JSONException{	
		int actionId = actionObj.getInt("action_id");
		String selection = "skill_id=? and action_id=?";
		String[] selectionArgs = new String[]{skillId + "", actionId + ""};
		
		// The cursor only decides whether, and how many times, the update runs: zero matching rows
		// means nothing is written, and each pass applies the same values to every matching row.
		Cursor cursor = resolver.query(RobotSkills.CONTENT_URI, null, selection, selectionArgs, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			ContentValues values=new ContentValues();
			int servo_0 = actionObj.getInt("servo_0"); 
			int servo_1 = actionObj.getInt("servo_1"); 
			int servo_2 = actionObj.getInt("servo_2"); 
			int servo_3 = actionObj.getInt("servo_3"); 
			int servo_4 = actionObj.getInt("servo_4"); 
			int servo_5 = actionObj.getInt("servo_5"); 
			int servo_6 = actionObj.getInt("servo_6"); 
			int servo_7 = actionObj.getInt("servo_7");
			int servo_8 = actionObj.getInt("servo_8");
			
			int action_order = actionObj.getInt("action_order");	
			int action_execute_time = actionObj.getInt("action_execute_time");
			
			values.put("servo_0",servo_0);
			values.put("servo_1",servo_1);
			values.put("servo_2",servo_2);
			values.put("servo_3",servo_3);
			values.put("servo_4",servo_4);
			values.put("servo_5",servo_5);
			values.put("servo_6",servo_6);
			values.put("servo_7",servo_7);
			values.put("servo_8",servo_8);
			
			values.put("action_order", action_order);
			values.put("action_execute_time", action_execute_time);
			
			// Skill-level columns (skill_img, select_status) are left untouched here.
			resolver.update(RobotSkills.CONTENT_URI, values, selection, selectionArgs);
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Matches by skill_id and action_id, like updateAction.
	 */
	private static void updateActionOrder(int skillId, JSONObject actionObj) throws JSONException{	
		int actionId = actionObj.getInt("action_id");
		String selection = "skill_id=? and action_id=?";
		String[] selectionArgs = new String[]{skillId + "", actionId + ""};
		// As in updateAction, each matching row triggers an update of all matching rows with the
		// same order value.
		Cursor cursor = resolver.query(RobotSkills.CONTENT_URI, null, selection, selectionArgs, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			ContentValues values=new ContentValues();					
			values.put("action_order",actionObj.getInt("action_order"));
			resolver.update(RobotSkills.CONTENT_URI, values, selection, selectionArgs);
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Sets skill_img on every row of the skill; with no rows for that skill nothing happens.
	 */
	public static void updateSkillLogo(int skillId, String imgRes){
		String selection = "skill_id=?";
		String[] selectionArgs = new String[]{skillId + ""};
		Cursor cursor = resolver.query(RobotSkills.CONTENT_URI, null, selection, selectionArgs, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			ContentValues values=new ContentValues();					
			values.put("skill_img", imgRes);
			resolver.update(RobotSkills.CONTENT_URI, values, selection, selectionArgs);
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Select status lives on every row of the skill, so all of them are updated together;
	 * querySkills(true) picks skills by this column.
	 */
	public static void updateSelectStatus(int skillId, boolean selectStatus){
		String selection = "skill_id=?";
		String[] selectionArgs = new String[]{skillId + ""};
		Cursor cursor = resolver.query(RobotSkills.CONTENT_URI, null, selection, selectionArgs, null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			ContentValues values=new ContentValues();					
			values.put("select_status", selectStatus);
			// Printed to standard output once per matching row.
			System.out.println("selectStatus:" + selectStatus);
			resolver.update(RobotSkills.CONTENT_URI, values, selection, selectionArgs);
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Deletes the row with this action_id in this skill.
	 */
	public static void deleteAction(int skillId, int actionId){	
		if(resolver == null){
			resolver =  AppActivity.getResolver();
		}
		String selection = "skill_id=? and action_id=?";
		String[] selectionArgs = new String[]{skillId + "", actionId + ""};
		
		// Removes only that action's row; the skill's other actions keep their action_order values
		// as stored.
		resolver.delete(RobotSkills.CONTENT_URI, selection, selectionArgs);
	}
	
	/**
	 * Returns {"skills":[...]} with each skill built like getRemoteSkill, except action_order is
	 * put on each action instead of on the skill; returns "" if building the JSON throws.
	 */
	public static String querySkills(boolean isSelected){
		if(resolver == null){
			resolver =  AppActivity.getResolver();
		}
		String result = "";
		
		JSONObject skillsObj = new JSONObject();
		JSONArray skillsJsonArray = new JSONArray();

		List<Integer> skillIdList = new ArrayList<Integer>();
		// Distinct ids come from a raw query on the table directly, while the rows themselves are
		// read through the resolver.
		SQLiteDatabase db = DatabaseOpenHelper.getDatabase();
		String getSkillsSQL = "";
		
		// Selected mode filters on select_status = 1 and so can include ids 99 and 100; the other
		// mode returns every skill except those two ids, selected or not.
		if(isSelected){
			getSkillsSQL = "select distinct skill_id from RobotSkillsTbl where select_status = 1";
		}else{
			getSkillsSQL = "select distinct skill_id from RobotSkillsTbl where skill_id <> 100 and skill_id <> 99";
		}

		Cursor skillCursor = db.rawQuery(getSkillsSQL, null);
		skillCursor.moveToFirst();
		while(!skillCursor.isAfterLast()){
			int skillId = skillCursor.getInt(skillCursor.getColumnIndex("skill_id"));
			skillIdList.add(skillId);
			skillCursor.moveToNext();
		}
		skillCursor.close();
		
		try {
			for(int i=0; i<skillIdList.size(); i++){
				String selection = "skill_id=?";
				String[] selectionArgs = new String[]{skillIdList.get(i) + ""};
				Cursor actionCursor = resolver.query(RobotSkills.CONTENT_URI, null, selection, selectionArgs, "action_order ASC");
				JSONObject skillObj = new JSONObject();
				JSONArray actionsJsonArray = new JSONArray();
				actionCursor.moveToFirst();	
				while(!actionCursor.isAfterLast()){
					if(actionCursor.isFirst()){
						int skillId = actionCursor.getInt(actionCursor.getColumnIndex("skill_id"));
						String skillImg = actionCursor.getString(actionCursor.getColumnIndex("skill_img"));
						boolean selectStatus = actionCursor.getInt(actionCursor.getColumnIndex("select_status")) > 0;
						skillObj.put("skill_id", skillId);
						skillObj.put("skill_img", skillImg);
						skillObj.put("select_status", selectStatus);
					}

					JSONObject actionObj = new JSONObject(); 
					// For example, an action stored with action_order 2 appears after one with
					// order 1, since the cursor is sorted by action_order ascending.
					for(int j=0; j<Constants.CURRENT_SERVO_NUM; j++){
						int actionId = actionCursor.getInt(actionCursor.getColumnIndex("action_id"));
						int actionOrder = actionCursor.getInt(actionCursor.getColumnIndex("action_order"));
						int actionExecuteTime = actionCursor.getInt(actionCursor.getColumnIndex("action_execute_time"));
						actionObj.put("action_id", actionId);
						actionObj.put("action_order", actionOrder);
						actionObj.put("action_execute_time", actionExecuteTime);
						
						int servoValue = actionCursor.getInt(actionCursor.getColumnIndex("servo_" + j));							
						actionObj.put("servo_" + j, servoValue);
					}
					actionsJsonArray.put(actionObj);						
					skillObj.put("actions", actionsJsonArray);						
					actionCursor.moveToNext();
				}
				actionCursor.close();
				// Skills appear in the order the distinct query returned their ids.
				skillsJsonArray.put(skillObj);
			}
			skillsObj.put("skills", skillsJsonArray);
			result = skillsObj.toString();
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
		
		return result;
	}
	
	/**
	 * Deletes every action row of the skill, which also removes it from querySkills results.
	 */
	public static void deleteSkill(int skillId){	
		if(resolver == null){
			resolver =  AppActivity.getResolver();
		}
		String selection = "skill_id=?";
		String[] selectionArgs = new String[]{skillId + ""};
		
		resolver.delete(RobotSkills.CONTENT_URI, selection, selectionArgs);
	}
}
