/*
 * Holds the MlKitContext given at construction and defines three model directory names, each built
 * from one shared format pattern.
 */
package mlkit.model;

import com.google.android.gms.common.internal.GmsLogger;

import com.google.mlkit.common.sdkinternal.MlKitContext;

/**
 * Helper for model files.
 */
public class ModelFileHelper {
    private static final GmsLogger logger = new GmsLogger("ModelFileHelper", "");

    /**
     * The model kind fills the pattern, so "translate" yields com.google.mlkit.translate.models.
     */
    public static final String translateModelsPath = String.format("com.google.mlkit.%s.models", "translate");
    public static final String customModelsPath = String.format("com.google.mlkit.%s.models", "custom");

    /**
     * Package-private, unlike the two public paths above.
     */
    static final String baseModelsPath = String.format("com.google.mlkit.%s.models", "base");

    private final MlKitContext mlKitContext;


    public ModelFileHelper(MlKitContext mlKitContext) {

        this.mlKitContext = mlKitContext;



    }





}
