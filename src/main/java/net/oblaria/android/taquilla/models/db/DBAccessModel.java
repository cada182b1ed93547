/*
 * Stores plain objects of up to three classes as rows in tables of one shared SQLite file, mapping
 * fields to columns by reflection instead of with hand-written mappers. getInstance caches one
 * helper per class, and the constructor builds getter and setter maps and an ordered column list
 * from the class's declared fields. onCreate turns those fields into a CREATE TABLE statement
 * whose key comes from the DB annotation. add reads getters into ContentValues; findAll, find,
 * getFirst and getSecond query with the same column list and write each column back through
 * setters by position. find and delete share the whereClause and values state that
 * createWhereClause fills from an example object's non-null getters.
 */
package net.oblaria.android.taquilla.models.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.oblaria.android.taquilla.MyApplication;
import net.oblaria.android.taquilla.util.Util;

/**
 * Implementación alternativa a las clases de acceso a datos
 * La idea es crear un objeto clase de base de datos y mediante
 * reflexión, realizar el resto de operaciones que sean habituales
 * en este tipo de objetos, todo ello centralizado.
 * 
 * Uso:
 * 
 * 1) Inicializar (si ya ha sido inicializada, solo la devolverá)
 * 
 * DBAccessModel appBBDDAccess = DBAccessModel.getInstance(AppBBDD.class);
 * 
 * 2) Añadir un elemento
 * AppBBDD bbdd = new AppBBDD("desc", "nombreUsuario", "password");
 * appBBDDAccess.add(bbdd);
 * 
 * 3) Eliminar un elemento
 * AppBBDD bbdd = new AppBBDD("desc", "nombreUsuario", "password");
 * appBBDDAccess.delete(bbdd);
 * 
 * 4) Obtener todos los registros que cumplan una condiciones. Si se deja a null, se devuelven todos.
 * Pueden usarse los atributos del objeto que se quieran setear.
 * AppBBDD bbdd = new AppBBDD("desc", "nombreUsuario", "password");
 * List<AppBBDD> datos = appBBDDAccess.find(bbdd);
 * 
 * 5) Obtener todos los registros de esa clase.
 * List<AppBBDD> datos = appBBDDAccess.findAll();
 * 
 * 6) Obtener el primer registro o el segundo
 * appBBDDAccess.getFirst();  appBBDDAccess.getSecond();
 */
public class DBAccessModel extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the existing file, which drops and
	 * recreates this helper's table, so its stored rows are lost.
	 */
	private static final int DATABASE_VERSION = 2;
	/**
	 * Works in parallel with created: slot i of created holds the class whose helper sits in
	 * mInstance[i], which is how getInstance finds a cached helper.
	 */
	private static DBAccessModel[] mInstance = new DBAccessModel[3];
	private static AtomicReferenceArray<Class> created = new AtomicReferenceArray<Class>(3);
	
	private String TABLENAME = "";
	/**
	 * Primary key columns from the class's DB annotation; getFirst and getSecond order rows by the
	 * first of them.
	 */
	private String[] COLUMN_ID = null;
	private String DATABASE_RESERVA_CREATE = "";

	/**
	 * Keyed by field name; a field with no matching getter is absent, so add and createWhereClause
	 * skip it.
	 */
	private HashMap<String, Method> GET_METHODS = null;
	/**
	 * Keyed by field name; a field with no matching setter is never filled by the read methods and
	 * keeps whatever the no-argument constructor gave it.
	 */
	private HashMap<String, Method> SET_METHODS = null;

	/**
	 * FIELDS_TO_REQUEST[i] names the column whose value belongs to OBJECT_FIELDS[i], so both
	 * arrays must stay the same length and order.
	 */
	private String[] FIELDS_TO_REQUEST = null;
	private Field[] OBJECT_FIELDS = null;
	/**
	 * Written by createWhereClause and read right after by find or delete, so each of those resets
	 * them before building a new clause.
	 */
	private String whereClause = "";
	private String[] values = null;

	private String TAG = "dbAccessModelTag";
	
	/**
	 * Act as 0/1 flags: 1 means the matching handle below is cached and is returned without
	 * reopening.
	 */
	private AtomicInteger openedWritable = new AtomicInteger(0);
	private AtomicInteger openedReadable = new AtomicInteger(0);
	private SQLiteDatabase mDatabaseReadable = null, mDatabaseWritable = null;

	private Class objectClass;
	/**
	 * The class must carry the DB annotation, since its tableKeyName is read here without a check.
	 */
	private DBAccessModel(Context context, Class objectClass) {
		// Every helper opens the same file with the same version, each owning only the table named
		// after its class.
		super(context, "intl.db", null, DATABASE_VERSION);
		
		this.objectClass = objectClass;
		// Claims the first free slot of created, trying 0, 1 and 2 in turn. If all three are
		// taken, the last retry on slot 0 fails too, so this helper is never cached and each
		// getInstance call for its class builds a new one.
		if (!created.compareAndSet(0, null, objectClass)) {
			Log.w("tag", objectClass.getCanonicalName() + " no entra en el 0");
			if (!created.compareAndSet(1, null, objectClass)) {
				Log.w("tag", objectClass.getCanonicalName() + " no entra en el 1");
				if (!created.compareAndSet(2, null, objectClass)) {
					Log.w("tag", objectClass.getCanonicalName() + " no entra en el 2");
					if (created.compareAndSet(0, null, objectClass)) {
						mInstance[0] = this;
						Log.w("tag", objectClass.getCanonicalName() + " entra en el 0");
					}
				} else {
					mInstance[2] = this;	
					Log.w("tag", objectClass.getCanonicalName() + " entra en el 2");
				}
			} else {
				mInstance[1] = this;
				Log.w("tag", objectClass.getCanonicalName() + " entra en el 1");
			}
		} else {
			mInstance[0] = this;	
			Log.w("tag", objectClass.getCanonicalName() + " entra en el 0");
		}
		
		TABLENAME = this.objectClass.getSimpleName();
		DB annotation = (DB) this.objectClass.getAnnotation(DB.class);
		COLUMN_ID = annotation.tableKeyName();

		GET_METHODS = new HashMap<String, Method>();
		OBJECT_FIELDS = objectClass.getDeclaredFields();
		for (int i = 0; i < OBJECT_FIELDS.length; i++) {
			Method method = null;
			Field field = OBJECT_FIELDS[i];
			// Names starting with $ and serialVersionUID are not mapped to columns; the same
			// filter is repeated in every loop below.
			if (field.getName().startsWith("$") || "serialVersionUID".equals(field.getName())) continue;
			try {
				// getDeclaredMethod finds only methods declared in this class itself, with no
				// parameters; an inherited or missing getter throws and the field is left out.
				method = objectClass.getDeclaredMethod("get" + Util.capitalize(field.getName()));

				if (method != null) {
					GET_METHODS.put(field.getName(), method);
				}
			} catch (Exception e) {
				if (GET_METHODS.containsKey(field.getName())) {
					GET_METHODS.remove(field.getName());
				}
			}
		}

		SET_METHODS = new HashMap<String, Method>();
		for (int i = 0; i < OBJECT_FIELDS.length; i++) {
			Method method = null;
			Field field = OBJECT_FIELDS[i];
			if (field.getName().startsWith("$") || "serialVersionUID".equals(field.getName())) continue;
			try {
				// The setter must take exactly the field's declared type, for example
				// setEdad(Integer) for an Integer field, or it is not found.
				method = objectClass.getDeclaredMethod("set" + Util.capitalize(field.getName()), field.getType());

				if (method != null) {
					SET_METHODS.put(field.getName(), method);
				}
			} catch (Exception e) {
				if (SET_METHODS.containsKey(field.getName())) {
					SET_METHODS.remove(field.getName());
				}
			}
		}

		ArrayList<String> fields = new ArrayList<String>();
		ArrayList<Field> columns = new ArrayList<Field>();
		if (OBJECT_FIELDS != null) {
			for (int i = 0; i < OBJECT_FIELDS.length; i++) {
				Field field = OBJECT_FIELDS[i];
				if (field.getName().startsWith("$") || "serialVersionUID".equals(field.getName())) continue;
				try {
					fields.add(field.getName());
					columns.add(field);
				} catch (Exception e) {}
			}
		}

		// This is the projection for every query, in declared field order. OBJECT_FIELDS keeps
		// the same fields in the same order, so field i is read from cursor column i.
		FIELDS_TO_REQUEST = new String[fields.size()];
		FIELDS_TO_REQUEST = fields.toArray(FIELDS_TO_REQUEST);
		// OBJECT_FIELDS is replaced by the filtered list, so later loops, onCreate included, no
		// longer see the skipped fields and stay aligned with FIELDS_TO_REQUEST.
		OBJECT_FIELDS = columns.toArray(new Field[columns.size()]);
	}

	/**
	 * Returns the cached helper when the class already holds a slot; otherwise it builds one, and
	 * the constructor registers it. Being synchronized keeps two callers from both missing the
	 * cache for the same class at once.
	 */
	public synchronized static DBAccessModel getInstance(Class objectClass) {
		DBAccessModel resultado = null;
		boolean esta = false;
		for (int i = 0; i < 3; i++) {
			if (created.get(i) == objectClass) {
				esta = true;
				Log.w("DB", "Devolviendo posición " + i);
				resultado = mInstance[i];
				break;
			}
		}
		
		if (!esta) Log.w("DB", "Creamos instancia de DB " + objectClass.getCanonicalName());
		return (!esta) ? new DBAccessModel(MyApplication.context, objectClass) : resultado;
	}
	
	/**
	 * Opens the handle on first use and then returns the cached one, so callers do not close it
	 * themselves; closeDatabase is what releases it.
	 */
	public synchronized SQLiteDatabase openWritableDatabase() {
		if (openedWritable.get() == 0) {
			openedWritable.set(1);
			mDatabaseWritable = getWritableDatabase();
		}
		return mDatabaseWritable;
	}
	
	public synchronized SQLiteDatabase openReadableDatabase() {
		if (openedReadable.get() == 0) {
			openedReadable.set(1);
			mDatabaseReadable = getReadableDatabase();
		}
		return mDatabaseReadable;
	}
	
	/**
	 * Closes both cached handles, so both must have been opened before, and clears the flags so
	 * the next open call gets a fresh handle.
	 */
	public synchronized void closeDatabase() {
		Log.w("DB", "Cerrando db write");
		mDatabaseWritable.close();
		openedWritable.set(0);
		
		Log.w("DB", "Cerrando db read");
		mDatabaseReadable.close();
		openedReadable.set(0);
	}
	
	/**
	 * Called by SQLiteOpenHelper when the file is first created, and by onOpen and onUpgrade. For
	 * fields id (Integer) and nombre (String) with tableKeyName {"id"}, it builds "create table
	 * X(id integer , nombre text ,PRIMARY KEY (id));".
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		TABLENAME = objectClass.getSimpleName();
		DATABASE_RESERVA_CREATE = "create table " + TABLENAME + "(";

		if (OBJECT_FIELDS != null) {
			int actual = 0;
			for (int i = 0; i < OBJECT_FIELDS.length; i++) {
				Field field = OBJECT_FIELDS[i];
				if (field.getName().startsWith("$") || "serialVersionUID".equals(field.getName())) continue;
				try {
					if (actual != 0) {
						DATABASE_RESERVA_CREATE += ", ";
					}
					// Boolean is declared as integer because add stores it as 1 or 0; Long, Double
					// and every other type, including the JSON text from Gson, fall to the string
					// branch.
					if (field.getType().getName().equals(String.class.getName())) {
						DATABASE_RESERVA_CREATE += field.getName() + " text ";
					} else if (field.getType().getName().equals(Integer.class.getName())) {
						DATABASE_RESERVA_CREATE += field.getName() + " integer ";
					} else if (field.getType().getName().equals(Float.class.getName())) {
						DATABASE_RESERVA_CREATE += field.getName() + " real ";
					} else if (field.getType().getName().equals(Boolean.class.getName())) {
						DATABASE_RESERVA_CREATE += field.getName() + " integer ";
					} else {
						DATABASE_RESERVA_CREATE += field.getName() + " string ";
					}
				} catch (Exception e) {}
				// Counts the columns written so far, so a comma is added before every column
				// except the first.
				actual++;
			}
		}

		if (COLUMN_ID != null) {
			DATABASE_RESERVA_CREATE += ",PRIMARY KEY (";
			for (int i = 0; i < COLUMN_ID.length; i++) {
				if (i != 0) DATABASE_RESERVA_CREATE += ",";
				DATABASE_RESERVA_CREATE += COLUMN_ID[i];
			}
			DATABASE_RESERVA_CREATE += "));";
		} else {
			DATABASE_RESERVA_CREATE += ");";
		}

		db.execSQL(DATABASE_RESERVA_CREATE);
	}

	/**
	 * Drops and recreates only this helper's table; other tables in the shared file are left for
	 * their own helpers' onOpen.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
		onCreate(db);
	}

	/**
	 * onCreate runs only when the file itself is new, so a helper whose class was added later
	 * creates its missing table here, on every open of the file.
	 */
	@Override
	public void onOpen(SQLiteDatabase db) {
		if (!isTableExists(db, TABLENAME))
			onCreate(db);
	}
	
	/**
	 * Counts rows by running a full query and reading the cursor's row count; any error is logged
	 * and gives 0.
	 */
	public int getCount() {
		SQLiteDatabase db = openReadableDatabase();
		int numeroRegistros = 0;

		try {
			Cursor cursor = db.query(TABLENAME, null, null, null, null, null, null, null);
			numeroRegistros = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
			Log.w(TAG, "Excepción en get count", e);
		}

		return numeroRegistros;
	}
	
	/**
	 * Returns true only when SQLite reports a new row id above 0. A duplicate primary key or any
	 * other failure gives false; a field whose getter throws is left out of the row.
	 */
	public boolean add(Object newObject) {
		SQLiteDatabase db = openWritableDatabase();
		long inserto = 0;

		ContentValues dbInsert = new ContentValues();
		// Only the exact class this helper was built for is accepted; a subclass instance is
		// refused as well.
		if (!newObject.getClass().equals(objectClass)) {
			return false;
		}

		for (int i = 0; i < OBJECT_FIELDS.length; i++) {
			Field field = OBJECT_FIELDS[i];
			try {
				String methodNameString = field.getName();
				Method method = GET_METHODS.get(methodNameString);
				if (method != null) {
					Object returnValue = null;
					returnValue = method.invoke(newObject);

					if (field.getType().getName().equals(String.class.getName())) {
						// A null String is stored as an empty string, while a null of any other
						// type leaves the column out, so it gets SQLite's default.
						dbInsert.put(field.getName(), returnValue != null ? (String) returnValue : "");
					} else if (field.getType().getName().equals(Long.class.getName())) {
						if (returnValue != null) dbInsert.put(field.getName(), (Long) returnValue);
					} else if (field.getType().getName().equals(Integer.class.getName())) {
						if (returnValue != null) dbInsert.put(field.getName(), (Integer) returnValue);
					} else if (field.getType().getName().equals(Float.class.getName())) {
						if (returnValue != null) dbInsert.put(field.getName(), (Float) returnValue);
					} else if (field.getType().getName().equals(Boolean.class.getName())) {
						if (returnValue != null) dbInsert.put(field.getName(), (Boolean) returnValue ? 1 : 0);
					} else if (field.getType().getName().equals(Double.class.getName())) {
						if (returnValue != null) dbInsert.put(field.getName(), (Double) returnValue);
					} else {
						if (returnValue != null) {
							// Any other type is stored as its Gson JSON text, which the read
							// methods parse back with the same field type.
							Gson gson = new Gson();
							String property = gson.toJson(returnValue, field.getType());
							dbInsert.put(field.getName(), property);
						}
					}
				}
			} catch (Exception e) {}
		}

		try {
			// SQLiteDatabase.insert returns -1 on failure, which the check below also treats as
			// false.
			inserto = db.insert(TABLENAME, null, dbInsert);
		} catch (SQLiteConstraintException e) {
			inserto = 0;
		}catch (Exception e) {
			Log.w(TAG, "Excepción creando objeto", e);
		}
		
		return inserto > 0;
	}
	
	/**
	 * Lists every table name in the shared file, not only this helper's; gives null when the query
	 * returns no rows or fails.
	 */
	public String[] listTables() {
		SQLiteDatabase db = openReadableDatabase();
		String[] result = null;
		try {
			Cursor cursor = db
					.rawQuery(
							"SELECT name FROM sqlite_master WHERE type='table'",
							null);
			if (cursor.moveToFirst()) {
				result = new String[cursor.getCount()];
				int cont = 0;
				while (!cursor.isAfterLast()) {
					result[cont] = cursor.getString(0);
					cursor.moveToNext();
					cont++;
				}
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("DBAccessModel", "Error", e);
		}

		return result;
	}
	
	@SuppressWarnings("unchecked")
	public <T> ArrayList<T> findAll() {
		SQLiteDatabase db = openReadableDatabase();
		ArrayList<T> result = new ArrayList<T>();
		try {
			Cursor cursor = db.query(TABLENAME, FIELDS_TO_REQUEST, null, null, null, null, null, null);

			int registros = cursor.getCount();
			if (registros > 0 && cursor.moveToFirst()) {
				do {
					try {
						// Needs an accessible no-argument constructor, or every row is dropped and
						// the list comes back empty.
						Object object = objectClass.newInstance();
						for (int i = 0; i < OBJECT_FIELDS.length; i++) {
							try {
								Field field = OBJECT_FIELDS[i];
								Method setMethod = SET_METHODS.get(field.getName());
								if (setMethod != null) {
									Object returnValue = null;

									// A SQL NULL is passed to the setter as null whatever the
									// field type, so an Integer field gets null, not 0.
									if (cursor.isNull(i)) setMethod.invoke(object, (Object) null);
									else if (field.getType().getName().equals(String.class.getName())) {
										returnValue = cursor.getString(i);
										setMethod.invoke(object, returnValue);
									} else if (field.getType().getName().equals(Long.class.getName())) {
										returnValue = cursor.getLong(i);
										setMethod.invoke(object, returnValue);
									} else if (field.getType().getName().equals(Integer.class.getName())) {
										returnValue = cursor.getInt(i);
										setMethod.invoke(object, returnValue);
									} else if (field.getType().getName().equals(Float.class.getName())) {
										returnValue = cursor.getFloat(i);
										setMethod.invoke(object, returnValue);
									} else if (field.getType().getName().equals(Boolean.class.getName())) {
										// Any nonzero integer reads back as true, matching the 1
										// or 0 that add and createWhereClause write.
										returnValue = cursor.getInt(i) == 0 ? false : true;
										setMethod.invoke(object, returnValue);
									} else if (field.getType().getName().equals(Double.class.getName())) {
										returnValue = cursor.getDouble(i);
										setMethod.invoke(object, returnValue);
									} else {
										Gson gson = new Gson();
										returnValue = gson.fromJson(cursor.getString(i), field.getType());
										setMethod.invoke(object, returnValue);
									}
								}
							} catch (Exception exc) {}
						}
						result.add((T) object);
					} catch (Exception e) {}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("DBAccessModel", "Error", e);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> find(Object newObject) {
		if (newObject == null) {
			return findAll();
		}
		
		// Cleared before building so a previous find or delete cannot leave its conditions behind.
		whereClause = "";
		values = null;
		createWhereClause(newObject);

		List<T> result = new ArrayList<T>();
		try {
			SQLiteDatabase db = openReadableDatabase();
			Cursor cursor = db.query(TABLENAME, FIELDS_TO_REQUEST, whereClause, values, null, null, null);

			int registros = cursor.getCount();
			if (registros > 0 && cursor.moveToFirst()) {
				do {
					try {
						Object object = objectClass.newInstance();
						for (int i = 0; i < OBJECT_FIELDS.length; i++) {
							try {
								Field field = OBJECT_FIELDS[i];
								Method setMethod = SET_METHODS.get(field.getName());
								if (setMethod != null) {
									Object returnValue = null;

									if (cursor.isNull(i)) setMethod.invoke(object, (Object) null);
									else if (field.getType().getName().equals(String.class.getName())) {
										returnValue = cursor.getString(i);
										setMethod.invoke(object, returnValue);
									} else if (field.getType().getName().equals(Long.class.getName())) {
										returnValue = cursor.getLong(i);
										setMethod.invoke(object, returnValue);
									} else if (field.getType().getName().equals(Integer.class.getName())) {
										returnValue = cursor.getInt(i);
										setMethod.invoke(object, returnValue);
									} else if (field.getType().getName().equals(Float.class.getName())) {
										returnValue = cursor.getFloat(i);
										setMethod.invoke(object, returnValue);
									} else if (field.getType().getName().equals(Boolean.class.getName())) {
										returnValue = cursor.getInt(i) == 0 ? false : true;
										setMethod.invoke(object, returnValue);
									} else if (field.getType().getName().equals(Double.class.getName())) {
										returnValue = cursor.getDouble(i);
										setMethod.invoke(object, returnValue);
									} else {
										Gson gson = new Gson();
										returnValue = gson.fromJson(cursor.getString(i), field.getType());
										setMethod.invoke(object, returnValue);
									}
								}
							} catch (Exception exc) {}
						}
						result.add((T) object);
					} catch (Exception e) {}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("DBAccessModel", "Error", e);
		}
		return result;
	}

	/**
	 * Returns the row with the smallest first key column, or null when the table is empty or the
	 * query fails.
	 */
	public Object getFirst() {
		SQLiteDatabase db = openReadableDatabase();
		Object result = null;
		try {
			// Orders by the first key column only, so with a compound key, rows that tie on it may
			// come back in any order.
			Cursor cursor = db.query(TABLENAME, FIELDS_TO_REQUEST, null, null, null, null, COLUMN_ID[0] + " ASC", "1");

			int registros = cursor.getCount();
			if (registros > 0) {
				List<Object> resultados = new ArrayList<Object>();
				if (cursor.moveToFirst()) {
					do {
						try {
							Object object = objectClass.newInstance();
							for (int i = 0; i < OBJECT_FIELDS.length; i++) {
								try {
									Field field = OBJECT_FIELDS[i];
									Method setMethod = SET_METHODS.get(field.getName());
									if (setMethod != null) {
										Object returnValue = null;

										if (cursor.isNull(i)) setMethod.invoke(object, (Object) null);
										else if (field.getType().getName().equals(String.class.getName())) {
											returnValue = cursor.getString(i);
											setMethod.invoke(object, returnValue);
										} else if (field.getType().getName().equals(Long.class.getName())) {
											returnValue = cursor.getLong(i);
											setMethod.invoke(object, returnValue);
										} else if (field.getType().getName().equals(Integer.class.getName())) {
											returnValue = cursor.getInt(i);
											setMethod.invoke(object, returnValue);
										} else if (field.getType().getName().equals(Float.class.getName())) {
											returnValue = cursor.getFloat(i);
											setMethod.invoke(object, returnValue);
										} else if (field.getType().getName().equals(Boolean.class.getName())) {
											returnValue = cursor.getInt(i) == 0 ? false : true;
											setMethod.invoke(object, returnValue);
										} else if (field.getType().getName().equals(Double.class.getName())) {
											returnValue = cursor.getDouble(i);
											setMethod.invoke(object, returnValue);
										} else {
											Gson gson = new Gson();
											returnValue = gson.fromJson(cursor.getString(i), field.getType());
											setMethod.invoke(object, returnValue);
										}
									}
								} catch (Exception exc) {}
							}
							resultados.add(object);
						} catch (Exception e) {}
					} while (cursor.moveToNext());
				}
				result = resultados.get(0);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("DBAccessModel", "Error", e);
		}
		return result;
	}

	/**
	 * Fetches at most two rows ordered by the first key column and returns the second; with only
	 * one row, for example, the list holds one object and the result stays null.
	 */
	public Object getSecond() {
		SQLiteDatabase db = openReadableDatabase();
		Object result = null;
		try {
			Cursor cursor = db.query(TABLENAME, FIELDS_TO_REQUEST, null, null, null, null, COLUMN_ID[0] + " ASC", "2");

			int registros = cursor.getCount();
			if (registros > 0) {
				List<Object> resultados = new ArrayList<Object>();
				if (cursor.moveToFirst()) {
					do {
						try {
							Object object = objectClass.newInstance();
							for (int i = 0; i < OBJECT_FIELDS.length; i++) {
								try {
									Field field = OBJECT_FIELDS[i];
									Method setMethod = SET_METHODS.get(field.getName());
									if (setMethod != null) {
										Object returnValue = null;

										if (cursor.isNull(i)) setMethod.invoke(object, (Object) null);
										else if (field.getType().getName().equals(String.class.getName())) {
											returnValue = cursor.getString(i);
											setMethod.invoke(object, returnValue);
										} else if (field.getType().getName().equals(Long.class.getName())) {
											returnValue = cursor.getLong(i);
											setMethod.invoke(object, returnValue);
										} else if (field.getType().getName().equals(Integer.class.getName())) {
											returnValue = cursor.getInt(i);
											setMethod.invoke(object, returnValue);
										} else if (field.getType().getName().equals(Float.class.getName())) {
											returnValue = cursor.getFloat(i);
											setMethod.invoke(object, returnValue);
										} else if (field.getType().getName().equals(Boolean.class.getName())) {
											returnValue = cursor.getInt(i) == 0 ? false : true;
											setMethod.invoke(object, returnValue);
										} else if (field.getType().getName().equals(Double.class.getName())) {
											returnValue = cursor.getDouble(i);
											setMethod.invoke(object, returnValue);
										} else {
											Gson gson = new Gson();
											returnValue = gson.fromJson(cursor.getString(i), field.getType());
											setMethod.invoke(object, returnValue);
										}
									}
								} catch (Exception exc) {}
							}
							resultados.add(object);
						} catch (Exception e) {}
					} while (cursor.moveToNext());
				}
				if (resultados.size() > 1) result = resultados.get(1);
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("DBAccessModel", "Error", e);
		}
		return result;
	}

	/**
	 * A null object deletes nothing and returns false. Returns true only when at least one row was
	 * removed, so a filter that matches nothing also gives false.
	 */
	public boolean delete(Object newObject) {
		boolean eliminados = false;
		SQLiteDatabase db = openWritableDatabase();
		try {
			whereClause = "";
			values = null;
			int numeroEliminados = 0;

			if (newObject != null) {
				createWhereClause(newObject);

				// Sin condiciones se eliminan todos los registros de la tabla
				if (whereClause.equals("")) {
					whereClause = null;
					values = null;
				}

				numeroEliminados = db.delete(TABLENAME, whereClause, values);
			}
			// numeroEliminados stays 0 when newObject is null, because the delete call is skipped.
			eliminados = (numeroEliminados > 0) ? true : false;
		} catch (Exception e) {
			Log.w(TAG, "Excepción eliminando", e);
		}

		return eliminados;
	}


	/**
	 * Every value is bound as its String.valueOf text (a Boolean as 1 or 0), and conditions
	 * follow FIELDS_TO_REQUEST order. For example, nombre "ana" and id 3, with id declared first,
	 * give "id = ? AND nombre = ?" and values {"3", "ana"}.
	 */
	private void createWhereClause(Object newObject) {
		if (newObject == null) return;
		whereClause = "";
		values = null;

		List<String> valores = new ArrayList<String>();
		// Walks columns in FIELDS_TO_REQUEST order, so the conditions and their bound values stay
		// in the same order.
		for (int i = 0; i < FIELDS_TO_REQUEST.length; i++) {
			Object returnValue = null;
			try {
				Method method = GET_METHODS.get(FIELDS_TO_REQUEST[i]);
				if (method != null && newObject != null) {
					returnValue = method.invoke(newObject);
					if (returnValue != null) {
						if (whereClause.length() > 0) whereClause += " AND ";
						whereClause += FIELDS_TO_REQUEST[i] + " = ?";
						// Booleans are stored as 1 or 0, and are compared as such.
						valores.add(returnValue instanceof Boolean ? ((Boolean) returnValue ? "1" : "0") : String.valueOf(returnValue));
					}
				}
			} catch (Exception e) {}
		}

		// With no non-null values, values stays null and whereClause stays empty, which delete
		// turns into a delete of every row.
		if (valores.size() > 0) {
			values = new String[valores.size()];
			values = valores.toArray(values);
		}
	}

	/**
	 * Binds the table name as a query argument and checks whether the count of matching
	 * sqlite_master entries is above zero; a null name or a closed database counts as missing.
	 */
	private boolean isTableExists(SQLiteDatabase db, String tableName) {
		if (tableName == null || db == null || !db.isOpen()) {
			return false;
		}
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { tableName });
		if (!cursor.moveToFirst()) {
			return false;
		}
		int count = cursor.getInt(0);
		cursor.close();
		return count > 0;
	}

}
