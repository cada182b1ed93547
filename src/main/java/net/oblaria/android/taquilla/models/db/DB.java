package net.oblaria.android.taquilla.models.db;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marca una clase como tabla de base de datos e indica las columnas de su clave primaria.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DB {
	/**
	 * Key columns, in order; the first one also orders getFirst and getSecond.
	 */
	String[] tableKeyName();
}
