package net.oblaria.android.taquilla.viewResources;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Grid view cuya altura se adapta a su contenido.
 */

public class DinamicHeightGridView extends GridView {
    /**
     * Constructor.
     * @param context Contexto
     * @param attrs Parametros
     */
    public DinamicHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor.
     * @param context Contexto
     * @param attrs Parametros
     * @param defStyle Estilos
     */
    public DinamicHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructor.
     * @param context Contexto
     */
    public DinamicHeightGridView(Context context) {
        super(context);
    }

    /**
     * Medida de la vista.
     * @param widthMeasureSpec Ancho
     * @param heightMeasureSpec Alto
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    /* 0x1fffffff es el tamaño maximo que admite MeasureSpec: con AT_MOST el grid ocupa todo su contenido */
        int heightSpec = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                ?  MeasureSpec.makeMeasureSpec(0x1fffffff, MeasureSpec.AT_MOST)
                : heightMeasureSpec;

        // Only WRAP_CONTENT is replaced. Fixed or MATCH_PARENT heights keep the parent's spec.
        // getLayoutParams() is read without a check, so the view must have layout params when it
        // is measured.
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
