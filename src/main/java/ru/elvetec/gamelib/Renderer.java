/*
 * Builds and runs OpenGL ES 2.0 shader programs put together from optional feature plugins, and
 * provides static helpers that compose a model matrix. Each ShaderProgram gathers plugins through
 * its enable methods. On first use, compile orders them, lets each append GLSL snippets to shared
 * string fields, and joins those fields into vertex and fragment sources in a fixed order. It then
 * links the program and has every plugin look up its locations. drawNode asks every plugin to bind
 * attributes and uniforms for a scene node and issues one draw call. The outer currentProgram and
 * each program's boundMeshes, enabledAttribs and boundTexture let consecutive draws skip rebinding
 * state that has not changed.
 */
package ru.elvetec.gamelib;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds the matrices and light position shared by every ShaderProgram created from this instance.
 * ShaderProgram is an inner class, so its plugins read these fields directly.
 */
public class Renderer {

    /**
     * The program last made active by useProgram. It is shared by all programs of this renderer,
     * so a switch can disable the previous program's vertex attributes before calling
     * glUseProgram.
     */
    ShaderProgram currentProgram;
    /**
     * Uploaded as ProjectionMatrix by ProjectionPlugin only on the first draw after a program is
     * activated. Changes made while the same program stays active reach the shader only after
     * another program has been used in between.
     */
    float[] projectionMatrix=new float[16];
    /**
     * Fog colour PelenaPlugin uses for nodes without their own pelenaColor: mid grey with alpha 0,
     * so fully fogged fragments end up transparent through the fog blend.
     */
    float[] defaultFogColor=new float[]{0.5f,0.5f,0.5f,0};
    float[] viewMatrix=new float[16];
    float[] tempMatrix = new float[16];
    /**
     * Sent as GradientCenter by RadialGradientPlugin on the first draw after a program is
     * activated.
     */
    public Vector3 lightPosition= new Vector3(0,0,0);
    /**
     * Highest number of water-drop slots any program has created, kept across all programs as
     * max(previous, index + 1).
     */
    private int waterDropCount = 0;


    Renderer(){
    }

    /**
     * Computes h = h*31 + char over the text, the same recurrence String.hashCode uses, with int
     * overflow wrapping silently. For example "ab" gives 97*31 + 98 = 3105. An empty string skips
     * the loop and returns 0, and a null text throws on length().
     */
    static int stringHash(String text){
        int h = 0;
        int b = 31;
        if (text.length() > 0) {
            for (int i = 0; i < text.length(); i++) {
                h = (h * b) + text.charAt(i);
            }
        }
        return h;
    }



    /**
     * Rebuilds modelMatrix from identity as translate · rotateZ · rotateY · rotateX · scale.
     * android.opengl.Matrix multiplies on the right, so a vertex is scaled first, then rotated
     * about X, Y and Z in that order, and translated last. Any previous content of the array is
     * discarded.
     */
    public static void setTransform(float[] modelMatrix, float x, float y, float z, float angleXdeg, float angleYdeg, float angleZdeg,
                               float scaleX, float scaleY, float scaleZ) {
        setIdentity(modelMatrix);
        translate(x, y, z, modelMatrix);
        rotate(angleXdeg, angleYdeg, angleZdeg, modelMatrix);
        scale(scaleX, scaleY, scaleZ, modelMatrix);
    }

    public static void translate(float x, float y, float z, float[] modelMatrix) {
        Matrix.translateM(modelMatrix, 0, x, y, z);
    }

    public static void setIdentity(float[] modelMatrix) {
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * Calls the rotations in Z, Y, X order. Because each rotateM multiplies on the right, the X
     * rotation acts on the vertex first. Zero angles are skipped, which leaves the matrix exactly
     * as a zero rotation would.
     */
    public static void rotate(float angleXdeg, float angleYdeg, float angleZdeg, float[] modelMatrix) {
        if (angleZdeg != 0) {
            Matrix.rotateM(modelMatrix, 0, angleZdeg, 0, 0, 1);
        }
        if (angleYdeg != 0) {
            Matrix.rotateM(modelMatrix, 0, angleYdeg, 0, 1, 0);
        }
        if (angleXdeg != 0) {
            Matrix.rotateM(modelMatrix, 0, angleXdeg, 1, 0, 0);
        }
    }

    /**
     * Skips the multiply only when all three factors are 1, which is the identity scale. A factor
     * of 0 is still applied and collapses that axis.
     */
    public static void scale(float x, float y, float z, float[] modelMatrix) {
        if (x != 1 || y != 1 || z != 1) {
            Matrix.scaleM(modelMatrix, 0, x, y, z);
        }
    }

    /**
     * A shader program whose GLSL is generated from the enabled plugins. Enable methods must be
     * called before the first draw, because compile runs lazily from useProgram and reads the
     * plugin fields only then.
     */
    public class ShaderProgram {
        /**
         * Set by BatchPlugin's constructor. drawBatch reads its model and its node set.
         */
        BatchPlugin batch;
        public String name;
        /**
         * Meshes used by the previous drawNode, indexed like the meshes array built there. Null
         * means nothing has been drawn since activation, and plugins treat that as the cue to
         * upload per-program uniforms and rebind every attribute.
         */
        private Mesh[] boundMeshes;

        PointSpritePlugin pointSprite;

        private int programId;
        private int modelViewLocation;
        private int projectionLocation;
        /**
         * Attribute locations enabled on this program, so enableVertexAttrib enables each one once
         * and disableAttribs can turn them all off on a program switch.
         */
        private ArrayList<Integer> enabledAttribs= new ArrayList<>();
        /**
         * These strings are GLSL fragments that plugins append to during vertexSource and
         * fragmentSource. The build methods splice them in a fixed order, so the field a plugin
         * writes to decides where its code runs relative to the model transform, the colour set-up
         * and the other plugins.
         */
        private String fragmentEffects="";
        private String modelViewUniform= ModelMatrix.class.getSimpleName();
        private String vertexAttributes="";
        private String uniformDecls="";
        private String vertexAfterBlend="";
        private String vertexBlendLines="";
        private String vertexVec3Decls ="";
        private String vertexNormalBlendLines="";
        private String vertexAfterNormalBlend="";
        private String vertexVec4Decls="";
        private String vertexNormalTransform="";
        private String vertexNormalize ="";
        private String vertexGradientFactor ="";
        private String vertexColorDecl ="";
        private String vertexAfterTransform="";
        private String vertexPointSize="";
        private String vertexSpotLights ="";
        private String vertexVaryingAssign ="";
        private String vertexTexCoordTail ="";
        private String fragmentPreamble="";
        private String fragmentUniformDecls="";
        private String fragmentTexCoordOffsets="";
        private String fragmentPointCoordSetup="";
        private String varyingDecls="";
        private String texCoordVaryingDecl="";
        private String vertexGradientLines="";
        private String vertexPositionExpr ="";
        /**
         * Starting fragment colour when no texture plugin replaces it: opaque white, which
         * ColorPlugin then tints.
         */
        private String fragmentColorExpr ="vec4(1.0,1.0,1.0,1.0)";
        private String spareSource ="";
        private String fragmentTexCoordDecl ="";
        private String vertexAfterLights ="";
        private String vertexGlobals ="";
        private String transparencyDecl="";
        /**
         * First statement of main: VertexPosition starts as the base-frame position attribute, and
         * progress blends then move it toward the other frames.
         */
        private String vertexPositionInit= "vec4 "+ VertexPosition.class.getSimpleName()+"="+ PositionAttribute.class.getSimpleName()+"0";
        private String fragmentPelenaLines ="";
        private String fragmentPointLights ="";
        private String texCoordAttribName ="";
        private String vertexVec3Lines ="";
        private String vertexTransformLines="";
        private String vertexAfterGradient="";
        private String vertexMainStart="";
        private String vertexPositionWrap="";
        private String vertexVaryingTail="";
        private String fragmentTransparencyLines ="";
        private String fragmentAfterEffects ="";
        /**
         * Texture id last bound to unit 0 by TexturePlugin. The value -1 forces the next bind, and
         * disableAttribs resets it on a program switch.
         */
        private int boundTexture=-1;

        private ArrayList<WaterDropPlugin> waterDrops=new ArrayList<>();
        private ArrayList<SpotLightPlugin> spotLights=new ArrayList<>();
        private ArrayList<PointLightPlugin> pointLights=new ArrayList<>();
        private ArrayList<ProgressPlugin> progressParams =new ArrayList<>();
        private TransparencyPlugin transparency;
        private TimePlugin time;
        private RadialGradientPlugin radialGradient;
        private AlphaDiscardPlugin alphaDiscard;
        private HueRotatePlugin hueRotate;
        /**
         * Present by default. DirectionalPointPlugin and BatchPlugin set it to null, so compile
         * leaves it out and gl_Position gets no projection prefix from it.
         */
        private ProjectionPlugin projection =new ProjectionPlugin() ;
        private Plugin texCoordSource;
        /**
         * Attribute plugins keyed by frame slot. Key 0 is the base mesh and keys from 1 belong to
         * the ProgressPlugin that created them, matching the indexes of the meshes array built in
         * drawNode.
         */
        private SparseArray<Vec4AttribPlugin> vec4Attribs= new SparseArray<>();
        private SparseArray<Vec3AttribPlugin> vec3Attribs= new SparseArray<>();
        private SparseArray<TexCoordAttribPlugin> texCoordAttribs= new SparseArray<>();
        /**
         * Set at the start of compile. The shader strings and the plugins list are only ever
         * appended to, so building a second time would duplicate every declaration.
         */
        private boolean compiled=false;
        private ColorPlugin color;
        /**
         * Plugins in the order compile adds them. That is both the order their GLSL is appended in
         * and the order they bind before each draw.
         */
        ArrayList<Plugin> plugins=new ArrayList<>();
        TexturePlugin texture;
        /**
         * Primitive type passed to glDrawArrays. SwirlPlugin and PointSpritePlugin switch it to
         * GL_POINTS in their init.
         */
        int drawMode= GLES20.GL_TRIANGLES;
        private PelenaPlugin pelena;
        private SwirlPlugin swirl;
        private LightTransformPlugin lightTransform;
        private MatrixPlugin matrixTransform;
        private PositionVaryingPlugin positionVarying;
        /**
         * Base for TimePlugin's wave period, which is speedScale / 30.
         */
        private float speedScale = 100;

        /**
         * Key 0 always holds the base position attribute, so the first ProgressPlugin takes key 1.
         */
        public ShaderProgram(){
            vec4Attribs.put(0, new Vec4AttribPlugin(0));
        }

        public ShaderProgram(String name) {
            vec4Attribs.put(0,new Vec4AttribPlugin(0));
            this.name=name;
        }

        /**
         * Points the location at the mesh's first VBO as tightly packed xyz floats, with stride 12
         * = 3 floats × 4 bytes. The shader declares vec4, so GL fills w with 1. A negative
         * location, meaning the attribute is absent from the linked program, is skipped. Unbinding
         * the buffer afterwards is allowed because the pointer keeps the buffer that was bound at
         * call time.
         */
        private void bindPositionAttrib(Mesh mesh, int location) {
            if(location>=0) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.bufferIds[0]);
                enableVertexAttrib(location);
                GLES20.glVertexAttribPointer(location, 3, GLES20.GL_FLOAT, false, 12, 0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            }
        }

        /**
         * Uses the second VBO when the mesh has buffer ids, otherwise its client-side
         * normalBuffer. A mesh with neither returns without enabling the attribute. The client
         * buffer is rewound first because glVertexAttribPointer reads from the buffer's current
         * position.
         */
        private void bindNormalAttrib(Mesh mesh, int location) {
            if(mesh.bufferIds!=null) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.bufferIds[1]);
                enableVertexAttrib(location);
                GLES20.glVertexAttribPointer(location, 3, GLES20.GL_FLOAT, false, 0, 0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            } else {
                if(mesh.normalBuffer==null){
                    return;
                }
                mesh.normalBuffer.position(0);
                enableVertexAttrib(location);
                GLES20.glVertexAttribPointer(location, 3, GLES20.GL_FLOAT, false, 0, mesh.normalBuffer);
            }
        }

        /**
         * Runs every plugin's vertexSource once to fill the shared string fields, then splices
         * them around fixed statements: the position init, the ModelMatrix multiply and the final
         * gl_Position. The fields are appended to and never cleared, so this must run only once
         * per program.
         */
        private String buildVertexSource(){

            String result;
            for(Plugin plugin: plugins){
                plugin.vertexSource();
            }
            if(matrixTransform !=null){ // light move matrix assembled from its cell expressions
                // The GLSL mat4 constructor fills columns in order, so cells 0–3 form column 0.
                // VertexPosition is multiplied on the left (v * M), which dots it with each
                // column, so cells 3, 7 and 11 add to x, y and z scaled by w. This runs after all
                // plugins, so the HeightOffset and move lines the matrix and light plugins append
                // come before it.
                vertexVec3Lines =vertexVec3Lines +"\n mat4 "+MoveMatrix.class.getSimpleName()+"=mat4(";
                for(int i=0;i<matrixTransform.cells.length;i++){
                    if(i<matrixTransform.cells.length-1){
                        vertexVec3Lines =vertexVec3Lines +matrixTransform.cells[i]+",";
                    } else {
                        vertexVec3Lines =vertexVec3Lines +matrixTransform.cells[i];
                    }
                }
                vertexVec3Lines =vertexVec3Lines +");";
            }
            // The order matters. Progress blends act on the position before ModelMatrix, and
            // normals are blended, then transformed, then normalised. Effects that need the
            // transformed position (move matrix, spot lights, varyings) follow the ModelMatrix
            // multiply. The texture coordinate declared from the attribute comes before the
            // progress blends in vertexVaryingTail.
            result="precision highp float;\n" +
                    vertexAttributes+"\n"+
                    uniformDecls+"\n" +
                    "uniform mat4 "+modelViewUniform+";\n" +
                    varyingDecls+"\n" +
                    texCoordVaryingDecl+"\n" +
                    vertexGlobals+"\n" +
                    "void main(){\n"+
                    vertexMainStart+
                    vertexPositionInit+";\n"+
                    vertexBlendLines+"\n"+
                    vertexAfterBlend+"\n"+
                    vertexVec3Decls+"\n"+
                    vertexNormalBlendLines+"\n"+
                    vertexAfterNormalBlend+"\n"+
                    vertexVec4Decls+"\n"+
                    vertexNormalTransform+"\n"+
                    vertexNormalize+"\n"+
                    VertexPosition.class.getSimpleName()+"="+ ModelMatrix.class.getSimpleName()+" * "+ VertexPosition.class.getSimpleName()+";\n"+
                    vertexPositionWrap+"\n"+
                    vertexVec3Lines+"\n"+
                    vertexTransformLines+"\n"+
                    vertexAfterTransform+"\n"+
                    vertexGradientFactor+"\n"+
                    vertexColorDecl+"\n"+
                    vertexGradientLines+"\n"+
                    vertexAfterGradient+"\n"+
                    vertexPointSize+"\n"+
                    vertexSpotLights+"\n"+
                    vertexAfterLights+"\n"+
                    vertexVaryingAssign+"\n"+
                    (texCoordAttribs.get(0) !=null?"vec2 "+VertexTexCoord.class.getSimpleName()+" = "+ texCoordAttribName :"")+"\n"+
                    vertexVaryingTail+"\n"+
                    vertexTexCoordTail+
                    "\ngl_Position = "+vertexPositionExpr+VertexPosition.class.getSimpleName()+";\n}\n";
            return result;
        }

        /**
         * Same scheme for the fragment shader. FragmentColor is declared after the
         * texture-coordinate set-up and offsets, so waves and drops shift the texture lookup.
         * Transparency, point lights, colour effects and fog then modify it in that order. The
         * header falls back to mediump where the device lacks high fragment precision.
         */
        private String buildFragmentSource(){
            String result;
            for(Plugin plugin: plugins){
                plugin.fragmentSource();
            }

            result="#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n" +
                    fragmentPreamble +"\n"+
                    fragmentUniformDecls+"\n"+
                    varyingDecls+"\n"+
                    texCoordVaryingDecl+"\n"+
                    transparencyDecl+"\n"+
                    "void main(){\n"+
                    fragmentPointCoordSetup+"\n"+
                    fragmentTexCoordDecl+"\n"+
                    fragmentTexCoordOffsets+"\n"+
                    "vec4 "+FragmentColor.class.getSimpleName()+"="+ fragmentColorExpr +";\n"+
                    fragmentTransparencyLines+"\n"+
                    fragmentPointLights+"\n"+
                    fragmentEffects+"\n"+
                    fragmentAfterEffects+"\n"+
                    fragmentPelenaLines+"\n"+
                    "gl_FragColor = "+FragmentColor.class.getSimpleName()+";\n}\n";
            return result;
        }

        /**
         * Like the other enable methods, this creates its plugin only once, and later calls are
         * ignored while the plugin exists.
         */
        public void enableSwirl() {
            if(swirl==null) {
                swirl=new SwirlPlugin();
            }
        }

        /**
         * Replaces any previous light transform and, through the plugin's constructor, the
         * MatrixPlugin as well. lightMove becomes MoveOrigin and moveOptions[0..2] become
         * MoveVector.
         */
        public void setLightTransform(float[] lightMove,float[] moveOptions){
            lightTransform=new LightTransformPlugin(lightMove, moveOptions);
        }

        void enableTexture() {
            if(texture==null) {
                texture=new TexturePlugin();
            }
        }

        /**
         * Enables each location at most once per activation, so repeated binds of the same
         * attribute cost no GL call.
         */
        void enableVertexAttrib(int id){
            if(enabledAttribs.contains(id)){
                return;
            }
            GLES20.glEnableVertexAttribArray(id);
            enabledAttribs.add(id);
        }

        /**
         * Draws every node in the set with the batch model's first mesh. Positions are bound once,
         * and for each node the model matrix, tex coords, texture and colour are bound. It needs a
         * program built with BatchPlugin, the slot-0 tex-coord attribute and ColorPlugin. Depth
         * test and culling are off for the loop and switched back on afterwards. batch.nodes is
         * cleared at the end, so the caller refills it for each batch.
         */
        void drawBatch(SparseArray<SceneNode> nodes) {
            if(nodes.size()==0){
                return;
            }
            useProgram();

            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            // The first node serves only the initial binds; the loop reassigns node for each draw.
            SceneNode node=nodes.valueAt(0);
            Mesh[] meshes= new Mesh[]{batch.model.meshes.get(0)};
            vec4Attribs.valueAt(0).bind(meshes,node);
            texCoordAttribs.get(0).bind(meshes,node);


            for(int i = 0; i< nodes.size(); i++){
                node=nodes.valueAt(i);
                GLES20.glUniformMatrix4fv(modelViewLocation,1,false,node.modelMatrix,0);
                texCoordAttribs.get(0).bind(meshes,node);
                texture.bind(meshes,node);
                color.bind(meshes,node);
                drawArrays(meshes[0].vertexCount);
            }
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            batch.nodes.clear();
        }

        /**
         * Places the end halfway between start and 1, so 0.9 gives 0.95. With that choice the fog
         * ramp, whose slope is 1/(1 − end), reaches full fog exactly at end: 0.9 + 0.05 = 0.95.
         */
        public void enablePelenaSimple(float startH){
            enablePelena(startH,(1+startH)/2f);
        }

        public void enablePelena(float startGorizonta, float endGorizonta) {
            if(pelena==null) {
                pelena=new PelenaPlugin(startGorizonta,endGorizonta);
            }
        }

        /**
         * Reads tex coords from the mesh's third VBO as 2 floats per vertex. It expects bufferIds
         * to be set and a valid location.
         */
        void bindTexCoordAttrib(Mesh mesh,int location){
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.bufferIds[2]);
            enableVertexAttrib(location);
            GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        /**
         * Creates the directional variant, whose constructor also removes the projection plugin.
         */
        public void enablePointSprite() {
            if(pointSprite==null) {
                pointSprite=new DirectionalPointPlugin();
            }
        }

        /**
         * Rejects a node whose model is not loaded or has no meshes, or whose frame indexes fall
         * outside the meshes drawNode will read. For example, if model3D_0 has 4 meshes, frame0 =
         * 4 returns false and frame0 = 3 continues to the morph checks.
         */
        boolean canDraw(SceneNode node) {
            Model3D model3D = node.model3D_0;
            if(!model3D.isLoaded){
                return false;
            }
            if(node.frame0 <0){
                return false;
            }
            if(model3D.meshes.isEmpty()){
                return false;
            }
            if(node.model3D_0.meshes.size() <= node.frame0){
                return false;
            }
            // One pass per ProgressPlugin. A SparseSceneNode carries each target frame under key i
            // + 1, and a missing key passes. A plain node reuses frame1 for every slot. A target
            // is rejected only when it is out of range for model3D_0 and also for model3d_1, or
            // when model3d_1 is null.
            for(int i = 0; i< progressParams.size(); i++) {
                if (node instanceof SparseSceneNode) {
                    if (((SparseSceneNode) node).intValues.get(i + 1) != null && ((SparseSceneNode) node).intValues.get(i + 1) >= node.model3D_0.meshes.size()
                            && (node.model3d_1 == null || ((SparseSceneNode) node).intValues.get(i + 1) >= node.model3d_1.meshes.size())
                    ) {
                        return false;
                    }
                } else {
                    if (node.frame1 >= node.model3D_0.meshes.size() && (node.model3d_1 == null || node.frame1 >= node.model3d_1.meshes.size())) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * The constructor registers the plugin in pointLights, so each call adds another light
         * slot.
         */
        public void enablePointLights() {
            new PointLightPlugin();
        }

        /**
         * The constructor registers the plugin in spotLights and turns colour on, so each call
         * adds another light slot.
         */
        public void enableSpotLights() {
            new SpotLightPlugin();
        }


        /**
         * Each call adds another drop slot. The first call also brings in the time, tex-coord and
         * position-varying plugins.
         */
        public void enableWaterDrops() {
            new WaterDropPlugin();
        }

        public void enableRadialGradient(float radius, float softness) {
            if(radialGradient==null) {
                radialGradient=new RadialGradientPlugin(radius,softness);
            }
        }

        public void enableAlphaDiscard() {
            if(alphaDiscard==null) {
                alphaDiscard=new AlphaDiscardPlugin();
            }
        }

        /**
         * Each call adds a morph slot with its own Progress uniform and its own position, normal
         * and tex-coord attributes.
         */
        public void addProgressParam() {
            progressParams.add(new ProgressPlugin());
        }

        /**
         * Lays out the plugins in a fixed order, builds and links both shaders, then runs init on
         * each plugin so it can look up its locations in the linked program. Plugins enabled after
         * this are not in plugins, so they neither add GLSL nor bind.
         */
        void compile(){
            compiled=true;
            int error = GLES20.glGetError();
            if(error!=0) {
                Log.d("GLES","compile start error:"+error);
            }
            if(projection !=null) {
                plugins.add(projection);
            }
            if(vec4Attribs!=null) {
                for(int i1 = 0; i1<vec4Attribs.size(); i1++){
                    plugins.add(vec4Attribs.valueAt(i1));
                }
            }
            // Tex-coord attributes join only when key 0 exists, which TexCoordPlugin puts. Slots
            // added by ProgressPlugin alone are left out together with their blend lines.
            if(texCoordAttribs.get(0)!=null) {
                for(int i2 = 0; i2<texCoordAttribs.size(); i2++){
                    plugins.add(texCoordAttribs.valueAt(i2));
                }
            }
            if(alphaDiscard !=null) {
                plugins.add(alphaDiscard);
            }
            if(transparency !=null) {
                plugins.add(transparency);
            }
            if(color !=null) {
                plugins.add(color);
            }
            if(hueRotate !=null) {
                plugins.add(hueRotate);
            }
            if(positionVarying !=null) {
                plugins.add(positionVarying);
            }
            if(time !=null) {
                plugins.add(time);
            }
            plugins.addAll(waterDrops);
            // Normal attributes join only when key 0 exists, which RadialGradientPlugin puts.
            // Without it, the normal slots created by ProgressPlugin are left out.
            if(vec3Attribs.get(0)!=null) {
                for(int i1 = 0; i1<vec3Attribs.size(); i1++){
                    plugins.add(vec3Attribs.valueAt(i1));
                }
            }
            if(radialGradient !=null) {
                plugins.add(radialGradient);
            }
            plugins.addAll(spotLights);
            plugins.addAll(pointLights);
            if(texture !=null) {
                plugins.add(texture);
            }
            if(texCoordSource !=null) {
                plugins.add(texCoordSource);
            }
            if(batch !=null) {
                plugins.add(batch);
            }
            if(swirl !=null) {
                plugins.add(swirl);
            }
            if(pointSprite !=null) {
                plugins.add(pointSprite);
            }
            plugins.addAll(progressParams);
            if(pelena !=null) {
                plugins.add(pelena);
            }
            // The light transform is added after the matrix plugin because its vertexSource
            // extends the cells MatrixPlugin created and reads the HeightOffset it declares.
            if(matrixTransform !=null) {
                plugins.add(matrixTransform);
                if(lightTransform !=null) {
                    plugins.add(lightTransform);
                }
            }

            StringBuilder sb=new StringBuilder("Plugins:");
            Iterator<Plugin> i2=plugins.iterator();
            while(i2.hasNext()){
                Plugin plugin=i2.next();
                sb.append(plugin.getClass().getSimpleName()+" ,  ");
            }
            String vertexS=buildVertexSource();
            String fragmentS=buildFragmentSource();
            if(TexCoordAttribute.class.getSimpleName().contains("a_TexCoordinate")){
                Log.i(name +" Compile",sb.toString());
                Log.i(name +" VertexSHADER", name +" VertexSHADER\n"+vertexS);
                Log.i(name +" FragmentSHADER", name +" VertexSHADER\n"+fragmentS);
            }
            // ShaderHelper compiles and links here. Plugin init must come afterwards so that
            // programId refers to the linked program when locations are queried.
            int vertexShader =  ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexS);
            int fragmentShader = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER,fragmentS);
            programId = ShaderHelper.createProgram(vertexShader,fragmentShader,new String[0]);
            Iterator<Plugin> i3;
            i3=plugins.iterator();
            while(i3.hasNext()){
                Plugin plugin=i3.next();
                plugin.init();
            }
            // Both locations are read here for drawNode, drawBatch and ProjectionPlugin. A name
            // absent from the linked program gives -1, which GL ignores in glUniform calls.
            projectionLocation= GLES20.glGetUniformLocation(programId, ProjectionMatrix.class.getSimpleName());
            modelViewLocation= GLES20.glGetUniformLocation(programId, modelViewUniform);
            error= GLES20.glGetError();
            if(error!=0) {
                Log.d("GLES","compile start error:"+error);
            }
        }

        void drawArrays(int vertexCount){
            GLES20.glDrawArrays(drawMode, 0, vertexCount);
        }


        /**
         * Only one texture-coordinate source is kept. Whichever of this method, enableVaryingCoord
         * or a plugin constructor sets it first wins.
         */
        public void enableTexCoordPlugin(){
            if(texCoordSource==null) {
                texCoordSource=new TexCoordPlugin();
            }
        }

        public void enableVaryingCoord(float periodFactor){
            if(texCoordSource==null) {
                texCoordSource=new VaryingCoordPlugin(periodFactor);
            }
        }


        /**
         * Does work only on a switch. It disables the previous program's attributes and clears its
         * caches, compiles on first use, activates this program and enables depth testing.
         * Repeated calls for the current program return at once.
         */
        public void useProgram() {
            if(currentProgram != this){
                if(currentProgram!=null) {
                    currentProgram.disableAttribs();
                }
                if(!compiled){
                    compile();
                }
                GLES20.glUseProgram(programId);
                currentProgram=this;
                GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            }
        }

        /**
         * Clearing boundMeshes and boundTexture makes the first draw after reactivation rebind
         * every attribute and texture and upload the per-program uniforms again.
         */
        void disableAttribs() {
            for (Integer id:enabledAttribs){
                GLES20.glDisableVertexAttribArray(id);
            }
            enabledAttribs.clear();
            boundMeshes=null;
            boundTexture=-1;
        }

        public void enableHueRotate() {
            if(hueRotate ==null) {
                hueRotate =new HueRotatePlugin();
            }
        }

        public void enableTime() {
            if(time==null) {
                time=new TimePlugin();
            }
        }

        /**
         * rgb and power are written into the fragment source as constants when the program is
         * built.
         */
        public void enableTransparency(float[] rgb, float power) {
            if(transparency ==null) {
                transparency =new TransparencyPlugin(rgb,power);
            }
        }

        /**
         * Also sets the gl_Position prefix unless the app package equals one fixed name. When
         * projection is present, ProjectionPlugin.vertexSource overwrites that prefix at compile
         * time.
         */
        public void enableColor() {
            if(!GameApplication.getMainActivity().getAppPackage().equalsIgnoreCase("asd.kids_games.dragon_rider")) {
                vertexPositionExpr = "vec4(0.0,0.0,0.0,0.0) * ";
            }
            if(color ==null) {
                color =new ColorPlugin();
            }
        }

        /**
         * Draws the groups in SparseArray key order and the nodes of each group in list order,
         * each through drawNode.
         */
        public void drawAllGroups(SparseArray<ArrayList<SceneNode>> groups) {
            for(int i = 0; i< groups.size(); i++){
                ArrayList<SceneNode> group=groups.valueAt(i);
                for(SceneNode node:group){
                    drawNode(node);
                }
            }

        }

        public void drawAll(SparseArray<SceneNode> groups) {
            for(int i = 0; i< groups.size(); i++){
                SceneNode node=groups.valueAt(i);
                drawNode(node);
            }
        }

        /**
         * Activates the program, validates the node, uploads its model matrix and gathers the base
         * mesh plus one target mesh per progress slot. It then lets every plugin bind and draws
         * the base mesh's vertexCount. Any failure is caught and reported to analytics with the
         * node, so one bad node does not stop the rest of the frame.
         */
        public void drawNode(SceneNode node){

            try {
                useProgram();
                if(!canDraw(node)){
                    // Rejected nodes are reported only after 500 frames, so models still loading
                    // at start-up are skipped quietly.
                    if(GameApplication.getMainActivity().getGlesView().renderer.frameCount>500){
                        GameApplication.getMainActivity().getMyAnalitics().sendError(new Throwable("canDrawThisNode(node) = false. node=" + node.model3D_0.toString()));
                    }
                    return;
                }
                GLES20.glUniformMatrix4fv(modelViewLocation,1,false,node.modelMatrix,0);
                Mesh mesh= node.model3D_0.meshes.get(node.frame0);
                // meshes[0] is frame0 of model3D_0, and meshes[i+1] is the target for progress
                // slot i, taken from model3d_1 when it is set. For example, a plain node with
                // frame1 = 2 and two slots gets mesh 2 for both targets.
                Mesh[] meshes= new Mesh[progressParams.size()+1];
                meshes[0]=mesh;
                if(!progressParams.isEmpty()){
                    for (int i = 0; i< progressParams.size(); i++){
                        if(node instanceof SparseSceneNode) {
                            Model3D model3d = node.model3d_1 != null ? node.model3d_1 : node.model3D_0;
                            meshes[i + 1] = model3d.meshes.get(((SparseSceneNode) node).intValues.get(i + 1));
                        } else {
                            Model3D model3d = node.model3d_1 != null ? node.model3d_1 : node.model3D_0;
                            meshes[i + 1] = model3d.meshes.get(node.frame1);
                        }
                    }
                }
                Iterator<Plugin> i=plugins.iterator();
                while(i.hasNext()){
                    Plugin plugin=i.next();
                    plugin.bind(meshes,node);
                }

                // Culling is disabled only for this draw. The inner try keeps the re-enable below
                // reachable if the draw throws.
                if(node.model3D_0.showBackFaces) {
                    GLES20.glDisable(GLES20.GL_CULL_FACE);
                }
                try {
                    drawArrays(mesh.vertexCount);
                } catch (Throwable e){
                    e.printStackTrace();
                }
                if(node.model3D_0.showBackFaces) {
                    GLES20.glEnable(GLES20.GL_CULL_FACE);
                }
                // Recorded only after a full draw. Attribute plugins compare against it next time
                // to skip bindings that have not changed.
                boundMeshes =meshes;
            }catch (Throwable error){
                GameApplication.getMainActivity().getMyAnalitics().sendError(error,node.toString());
            }

        }

        /**
         * A shader feature. Its constructor registers it with the program, vertexSource and
         * fragmentSource run once while the GLSL is built, init runs once after linking, and bind
         * runs before every draw in plugins order.
         */
        abstract class Plugin{

            abstract void init();

            abstract void  bind(Mesh[] meshes, SceneNode node);

            abstract void vertexSource();

            abstract void fragmentSource();
        }

        /**
         * Ripples the texture lookup over time by adding y·cos(x + dot(WorldPosition, vec3(z))) to
         * both tex-coord components, where WaveParams = (phase, amplitude, spatial frequency). It
         * needs WorldPosition and a tex-coord source, which the constructor makes sure exist.
         */
        class TimePlugin extends Plugin {
            private int location;
            private float amplitude =0.003f;
            private float slices =300f;
            /**
             * 100 / 30 ≈ 3.33, so the spatial frequency sent as z is 2π / 3.33 ≈ 1.88.
             */
            private float period = speedScale /30;

            TimePlugin(){
                if(positionVarying==null) {
                    positionVarying=new PositionVaryingPlugin();
                }
                if(texCoordSource==null) {
                    texCoordSource=new TexCoordPlugin();
                }
            }
            @Override
            void init() {
                location= GLES20.glGetUniformLocation(programId,""+WaveParams.class.getSimpleName());
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                if(boundMeshes==null) {
                    // Java's % keeps the sign of the negative dividend, so -millis % (300·2π) lies
                    // in (-1885, 0]. Divided by 300 and shifted by 2π, the phase falls in (0, 2π]
                    // and sweeps once every ≈1.885 s. It is uploaded only on the first draw after
                    // activation, since the uniform keeps its value in the program.
                    GLES20.glUniform3f(location, (float) (Math.PI*2+(-System.currentTimeMillis())%(slices*Math.PI*2)/slices), amplitude, (float) (Math.PI*2/period));
                }
            }

            @Override
            void vertexSource() {

            }

            @Override
            void fragmentSource() {
                fragmentUniformDecls=fragmentUniformDecls+"\n uniform vec3 "+ WaveParams.class.getSimpleName()+";";
                fragmentTexCoordOffsets=fragmentTexCoordOffsets+"\n float "+ WaveOffset.class.getSimpleName()+"="+ WaveParams.class.getSimpleName()+".y*cos("+ WaveParams.class.getSimpleName()+".x+dot("+ WorldPosition.class.getSimpleName()+",vec3("+ WaveParams.class.getSimpleName()+".z)));\n"+
                        FragmentTexCoord.class.getSimpleName()+"+="+ WaveOffset.class.getSimpleName()+";\n" ;

            }
        }

        /**
         * One ripple slot. The node's WaperDrops extra is a list of float arrays, one per slot,
         * laid out as (centre x, centre y, strength). The uniform WaterDrop<index>[2] carries that
         * vec3 followed by (distance scale, speed, phase).
         */
        class WaterDropPlugin extends Plugin {
            private float speed =50;
            /**
             * values[3..5] form the second vec3. 1/3 scales world distance, so a ripple covers a
             * radius of 3 units, and 50 is the phase step per unit of strength.
             */
            public float[] values=new float[]{0,0,0,0.33333334f,speed,0};
            String blockPrefix ="";
            String dropCenter ="";
            private int location;
            private final int index;
            private String uniformName;

            public WaterDropPlugin(){
                if(texCoordSource==null){
                    texCoordSource=new TexCoordPlugin();
                }
                if(time==null){
                    time=new TimePlugin();
                }
                if(positionVarying ==null){
                    positionVarying =new PositionVaryingPlugin();
                }
                waterDrops.add(this);
                // indexOf right after add gives this plugin's list position, 0 for the first drop.
                // The slot reads the node's drop array at that same position.
                index= waterDrops.indexOf(this);
                uniformName = WaterDrop.class.getSimpleName() +index;
                waterDropCount=Math.max(waterDropCount, index+1);
                dropCenter=uniformName+"[0]";
            }

            @Override
            void init() {
                location= GLES20.glGetUniformLocation(programId,uniformName);
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                try {
                    Object obj=node.getExtra(SceneNode.NodeProgram.WaperDrops);
                    if(obj==null){
                        // Only the first vec3 is written, and its zero strength makes the ripple
                        // term vanish.
                        GLES20.glUniform3f(location, 0,0,0);
                        return;
                    }
                    ArrayList<float[]> drops=(ArrayList<float[]>) obj;
                    // Drops beyond the number of slots are removed, so the node's list never
                    // outgrows this program.
                    for(int i=drops.size()-1;i>=waterDrops.size();i--){
                        drops.remove(i);
                    }
                    if(drops.size()<=index){
                        GLES20.glUniform3f(location, 0,0,0);
                        return;
                    }
                    // Strength falls by 0.01 for each bound draw and the drop is removed once it
                    // goes negative, so a drop starting at 0.1 lasts about ten draws. Removing it
                    // shifts later drops down one position, so the next slot bound in the same
                    // draw reads what was the following drop.
                    drops.get(index)[2]-=0.01f;
                    // Copies the whole drop array over the start of values. An array of three
                    // floats fills only the first vec3 and keeps the scale and speed.
                    System.arraycopy(drops.get(index), 0, values, 0, (drops.get(index)).length);

                    // Same wrap as in TimePlugin: the phase lies in (0, 2π] with one cycle per
                    // 50·2π ≈ 314 ms.
                    values[5]=(float)((-System.currentTimeMillis())%(speed*Math.PI*2)/speed+Math.PI*2);

                    GLES20.glUniform3fv(location, 2,values,0);
                    if(drops.get(index)[2]<0){
                        drops.remove(index);
                    }
                } catch (Throwable error){
                    GameApplication.getMainActivity().getMyAnalitics().sendError(error,"error in waterdrop load data. index=" +index);
                }
            }

            @Override
            void vertexSource() {

            }

            @Override
            void fragmentSource(){
                // Per fragment, offset = (world xy − centre) × scale. Inside the unit circle,
                // strength = 1 − |offset| and phase = t − strength·speed. The offset is scaled by
                // cos(phase)·dropStrength·strength before it shifts the tex coord. For example, a
                // point 1.5 units right of the centre gives offset (0.5, 0) and strength 0.5.
                fragmentUniformDecls=fragmentUniformDecls+"\n uniform vec3 "+uniformName+"[2];";
                fragmentTexCoordOffsets=fragmentTexCoordOffsets+"\n{"+blockPrefix+"\n"+

                        "vec2 "+ DropOffset.class.getSimpleName()+"=("+WorldPosition.class.getSimpleName()+".xy-"+dropCenter+".xy)*"+uniformName+"[1].x;\n"+
                        "if("+ DropOffset.class.getSimpleName()+".x<1.0 && "+ DropOffset.class.getSimpleName()+".y<1.0){\n"+
                        "    float "+ DropStrength.class.getSimpleName()+"=1.0-length("+ DropOffset.class.getSimpleName()+");\n"+
                        "    if("+ DropStrength.class.getSimpleName()+">0.0){\n"+
                        "        float "+ DropPhase.class.getSimpleName()+" = "+uniformName+"[1].z-"+ DropStrength.class.getSimpleName()+"*"+uniformName+"[1].y;\n"+
                        "        float "+ DropWave.class.getSimpleName()+"=cos("+DropPhase.class.getSimpleName()+");//abs(fract("+ DropPhase.class.getSimpleName()+"/pi2)*2.0-1.0);\n"+
                        "        float "+uniformName+ DropAmplitude.class.getSimpleName()+"="+DropWave.class.getSimpleName()+"*"+uniformName+"[0].z*"+ DropStrength.class.getSimpleName()+";\n"+
                        "        "+ DropOffset.class.getSimpleName()+"*="+uniformName+ DropAmplitude.class.getSimpleName()+";\n"+
                        "        "+ FragmentTexCoord.class.getSimpleName()+"+="+ DropOffset.class.getSimpleName()+";\n"+
                        "     }\n"+
                        "}}\n";


            }
        }

        /**
         * Passes the vertex position after the ModelMatrix multiply and any move matrix to the
         * fragment shader as WorldPosition, which point lights, waves and drops read.
         */
        class PositionVaryingPlugin extends Plugin {
            @Override
            void init() {

            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {

            }

            @Override
            void vertexSource() {
                varyingDecls=varyingDecls+"\n  varying vec3 "+ WorldPosition.class.getSimpleName()+";";
                vertexVaryingAssign=vertexVaryingAssign+"\n  "+ WorldPosition.class.getSimpleName()+" = "+ VertexPosition.class.getSimpleName()+".xyz;";
            }

            @Override
            void fragmentSource() {

            }
        }

        /**
         * Per-vertex light added to VertexColor. In LightParams<n>[2], [0].xyz is the position,
         * [0].w the radius, [1].rgb the colour and [1].a the intensity; a light is skipped when
         * its intensity is not positive. For example, radius 2 and a vertex 1 unit away give a
         * LightOffset of length 0.5, which adds rgb·0.5·a.
         */
        class SpotLightPlugin extends Plugin {
            private int location;
            private final float[] defaultLights=new float[]{0,0,0,0,0,0,0,0};
            String name;
            int index;

            SpotLightPlugin() {
                spotLights.add(this);
                index= spotLights.indexOf(this);
                // The suffix is the list size after adding, so the first light is LightParams1,
                // one more than its index.
                name= LightParams.class.getSimpleName() +spotLights.size();
                // VertexColor is declared by ColorPlugin, so colour must be on for the appended
                // lines to compile.
                if(color ==null) {
                    enableColor();
                }
            }

            @Override
            void init() {
                location= GLES20.glGetUniformLocation(programId,name);
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                // Reads the node's spotLights list at this slot's index. A missing entry uploads
                // zeros, whose zero intensity switches the light off.
                if(node.spotLights!=null && node.spotLights.size()>index && node.spotLights.get(index)!=null){
                    GLES20.glUniform4fv(location,2,node.spotLights.get(index),0);
                } else {
                    GLES20.glUniform4fv(location,2,defaultLights,0);
                }
            }

            @Override
            void vertexSource() {
                uniformDecls=uniformDecls+"\n uniform vec4 "+name+"[2];";
                vertexSpotLights =vertexSpotLights +"\n if("+name+"[1].a>0.0){\n" +
                        "   vec3 "+ LightOffset.class.getSimpleName()+" = ("+name+"[0].xyz - "+ VertexPosition.class.getSimpleName()+".xyz)/"+name+"[0].w;\n" +
                        "   if("+ LightOffset.class.getSimpleName()+".x<1.0 && "+ LightOffset.class.getSimpleName()+".y<1.0){\n" +
                        "        float "+ LightIntensity.class.getSimpleName()+" =1.0 - length("+ LightOffset.class.getSimpleName()+");\n" +
                        "       if("+ LightIntensity.class.getSimpleName()+">0.0){\n" +
                        "           "+ VertexColor.class.getSimpleName()+"+=vec4("+name+"[1].rgb*("+ LightIntensity.class.getSimpleName()+"*"+name+"[1].a),0.0);\n" +
                        "       }\n" +
                        "   }\n" +
                        "}";
            }

            @Override
            void fragmentSource() {

            }
        }

        /**
         * Same falloff as the spot light, but evaluated per fragment against WorldPosition and
         * added to FragmentColor. It therefore needs the position varying, which the constructor
         * makes sure exists.
         */
        class PointLightPlugin extends Plugin {
            private int location;
            private final float[] defaultLights=new float[]{0,0,0,0,0,0,0,0};
            String name;
            int index;

            PointLightPlugin() {
                if(positionVarying==null) {
                    positionVarying =new PositionVaryingPlugin();
                }
                pointLights.add(this);
                index= pointLights.indexOf(this);
                name= LightParams.class.getSimpleName() +pointLights.size();
            }

            @Override
            void init() {
                location= GLES20.glGetUniformLocation(programId,name);
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                // Reads node.spotLights by this plugin's own index in pointLights, and uploads
                // zeros when that entry is missing.
                if(node.spotLights!=null && node.spotLights.size()>index && node.spotLights.get(index)!=null){
                    GLES20.glUniform4fv(location,2,node.spotLights.get(index),0);
                } else {
                    GLES20.glUniform4fv(location,2,defaultLights,0);
                }
            }

            @Override
            void vertexSource() {

            }

            @Override
            void fragmentSource() {
                fragmentUniformDecls=fragmentUniformDecls+"\n uniform vec4 "+name+"[2];";
                fragmentPointLights =fragmentPointLights +"\n if("+name+"[1].a>0.0){\n" +
                        "   vec3 "+ LightOffset.class.getSimpleName()+" = ("+name+"[0].xyz - "+ WorldPosition.class.getSimpleName()+".xyz)/"+name+"[0].w;\n" +
                        "   if("+ LightOffset.class.getSimpleName()+".x<1.0 && "+ LightOffset.class.getSimpleName()+".y<1.0){\n" +
                        "        float "+ LightIntensity.class.getSimpleName()+" =1.0 - length("+ LightOffset.class.getSimpleName()+");\n" +
                        "       if("+ LightIntensity.class.getSimpleName()+">0.0){\n" +
                        "           "+ FragmentColor.class.getSimpleName()+"+=vec4("+name+"[1].rgb*("+ LightIntensity.class.getSimpleName()+"*"+name+"[1].a),0.0);\n" +
                        "       }\n" +
                        "   }\n" +
                        "}";

            }
        }

        /**
         * One morph slot. It blends position, normals and tex coords from the base frame toward
         * the slot's target mesh by a per-node factor.
         */
        class ProgressPlugin extends Plugin {

            private int location;
            /**
             * Taken from the current size of vec4Attribs, so slots are numbered 1, 2, … after the
             * base key 0, in creation order.
             */
            private int progressIndex = vec4Attribs.size();

            ProgressPlugin(){
                vec3Attribs.put(progressIndex, new Vec3AttribPlugin(progressIndex));
                vec4Attribs.put(progressIndex, new Vec4AttribPlugin(progressIndex));
                texCoordAttribs.put(progressIndex, new TexCoordAttribPlugin(progressIndex));
            }

            @Override
            void init() {
                location=GLES20.glGetUniformLocation(programId, Progress.class.getSimpleName()+progressIndex);
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                float param;
                if(node instanceof SparseSceneNode){
                    // Reads floatValues under the slot key. The Float is unboxed, so a
                    // SparseSceneNode must hold a value for every slot.
                    param= ((SparseSceneNode) node).floatValues.get(progressIndex);
                } else {
                    param=node.progressFrom_0_to_1;
                }
                GLES20.glUniform1f(location,param);
            }

            @Override
            void vertexSource() {
                uniformDecls=uniformDecls+"\n uniform float "+ Progress.class.getSimpleName()+progressIndex+";";
                // VertexPosition += p·(target − VertexPosition). With one slot and p = 0.25 this
                // gives 0.75·base + 0.25·target; further slots blend that result again in order.
                vertexBlendLines=vertexBlendLines+"\n "+ VertexPosition.class.getSimpleName()+"+="+ Progress.class.getSimpleName()+progressIndex+"*("+ PositionAttribute.class.getSimpleName()+progressIndex+"-"+ VertexPosition.class.getSimpleName()+");";
            }

            @Override
            void fragmentSource() {

            }
        }

        /**
         * Tints by a per-node RGBA, white when node.color is null. The vertex shader seeds
         * VertexColor with it for lights and gradients to modify, and the fragment shader
         * multiplies FragmentColor by the interpolated result.
         */
        class ColorPlugin extends Plugin {
            int location;

            ColorPlugin(){

            }

            @Override
            void init() {
                location= GLES20.glGetUniformLocation(programId,""+ NodeColor.class.getSimpleName());
            }

            private final float[] defaultColor=new float[]{1,1,1,1};

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                if(node.color!=null) {
                    GLES20.glUniform4fv(location,1,node.color,0);
                } else {
                    GLES20.glUniform4fv(location,1,defaultColor,0);
                }
            }

            @Override
            void vertexSource() {
                uniformDecls=uniformDecls+"\nuniform vec4 "+ NodeColor.class.getSimpleName()+";";
                varyingDecls=varyingDecls+"\nvarying vec4 "+ ColorVarying.class.getSimpleName()+";";
                // Assigned rather than appended, since only one colour seed may exist.
                vertexColorDecl = "\nvec4 "+ VertexColor.class.getSimpleName()+" = "+ NodeColor.class.getSimpleName()+";";
                vertexVaryingAssign =vertexVaryingAssign +"\n"+ ColorVarying.class.getSimpleName()+" = "+ VertexColor.class.getSimpleName()+";";
            }

            @Override
            void fragmentSource() {
                fragmentEffects =fragmentEffects +"\n"+FragmentColor.class.getSimpleName()+"*="+ ColorVarying.class.getSimpleName()+";";
            }
        }

        /**
         * Rotates colours around the grey axis (1,1,1)/√3 by the node's ColorMove_float angle in
         * degrees using the axis-angle formula, so greys stay grey. Angle 0 gives c = 1 and s = 0,
         * the identity. 120° gives c = −0.5 and s = √3/2, which turns the matrix into a cyclic
         * swap of the r, g and b channels.
         */
        class HueRotatePlugin extends Plugin {
            int location;
            float[] matrix=new float[9];
            Vector3 axis=new Vector3(1,1,1);

            HueRotatePlugin(){
                enableColor();
                axis.normalize();
            }

            @Override
            void init() {
                location= GLES20.glGetUniformLocation(programId,""+ ColorRotation.class.getSimpleName());
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                // When the node has no angle, the matrix from the last node that had one is
                // uploaded again; before any angle has been seen it is all zeros.
                Float angle=(Float) node.getExtra(SceneNode.NodeProgram.ColorMove_float);
                if(angle!=null){
                    float s= (float) Math.sin(Math.toRadians(angle));
                    float c= (float) Math.cos(Math.toRadians(angle));

                    matrix[0] = c + (1 - c) * axis.getX() * axis.getX();
                    matrix[1] = (1 - c) * axis.getX() * axis.getY() - axis.getZ() * s;
                    matrix[2] = (1 - c) * axis.getX() * axis.getZ() + axis.getY() * s;

                    matrix[3] = (1 - c) * axis.getY() * axis.getX() + axis.getZ() * s;
                    matrix[4] = c + (1 - c) * axis.getY() * axis.getY();
                    matrix[5] = (1 - c) * axis.getY() * axis.getZ() - axis.getX() * s;

                    matrix[6] = (1 - c) * axis.getZ() * axis.getX() - axis.getY() * s;
                    matrix[7] = (1 - c) * axis.getZ() * axis.getY() + axis.getX() * s;
                    matrix[8] = c + (1 - c) * axis.getZ() * axis.getZ();
                }
                GLES20.glUniformMatrix3fv(location,1,false,matrix,0);
            }

            @Override
            void vertexSource() {}

            @Override
            void fragmentSource() {
                fragmentUniformDecls = fragmentUniformDecls + "\nuniform mat3 " + ColorRotation.class.getSimpleName() + ";";
                // The array is uploaded column by column, so GLSL holds the transpose of the
                // row-major formula. Multiplying with the row vector on the left transposes it
                // again, so rgb is rotated by the formula's matrix.
                fragmentEffects = fragmentEffects + "\n" + FragmentColor.class.getSimpleName() + ".rgb=" + FragmentColor.class.getSimpleName() + ".rgb*" + ColorRotation.class.getSimpleName() + ";";
            }
        }

        /**
         * Shifts vertices by MoveVector scaled by the square of their height above MoveOrigin, by
         * adding move to the translation cells of the move matrix. For example, MoveOrigin.y = 0,
         * vertex y = 2 and MoveVector (0.1, 0, 0) move x by 0.4.
         */
        class LightTransformPlugin extends Plugin {
            int location;
            float[] values;

            LightTransformPlugin(float[] lightMove, float[] moveOptions) {
                matrixTransform=new MatrixPlugin(lightMove);
                values=moveOptions;
            }

            @Override
            void init() {
                location=GLES20.glGetUniformLocation(programId, ""+ MoveVector.class.getSimpleName());
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                // Uploaded once per activation, like the other program-wide uniforms.
                if(boundMeshes==null) {
                    GLES20.glUniform3f(location,values[0],values[1],values[2]);
                }
            }

            @Override
            void vertexSource() {
                uniformDecls=uniformDecls+"\nuniform vec3 "+ MoveVector.class.getSimpleName()+";";
                vertexVec3Lines=vertexVec3Lines+"\n vec3 move = "+ MoveVector.class.getSimpleName()+"*("+ HeightOffset.class.getSimpleName()+"*"+ HeightOffset.class.getSimpleName()+");\n";
                // Must run after MatrixPlugin.vertexSource and before buildVertexSource assembles
                // the mat4; the order compile adds plugins in guarantees both.
                matrixTransform.cells[3]+=" + move.x";
                matrixTransform.cells[7]+=" + move.y";
                matrixTransform.cells[11]+=" + move.z";
            }

            @Override
            void fragmentSource() {

            }
        }

        /**
         * Declares HeightOffset and multiplies VertexPosition, and the normal when the base normal
         * attribute exists, by MoveMatrix, whose cell expressions other plugins may extend.
         */
        class MatrixPlugin extends Plugin {
            int location;
            // GLSL expressions for the 16 cells of the move matrix, identity at start
            String[] cells;
            float[] origin;

            MatrixPlugin(float[] origin){
                cells=new String[16];
                this.origin=origin;
                float[] data=new float[cells.length];
                setIdentity(data);
                for(int i=0;i<cells.length;i++){
                    // Turns the identity into GLSL literals such as 1.0 and 0.0 that other plugins
                    // can extend with extra terms.
                    cells[i]=data[i]+"";
                }
            }

            @Override
            void init() {
                location=GLES20.glGetUniformLocation(programId, ""+ MoveOrigin.class.getSimpleName());
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                if(boundMeshes==null) {
                    GLES20.glUniform3fv(location,1,origin,0);
                }
            }

            @Override
            void vertexSource() {
                uniformDecls=uniformDecls+"\nuniform vec3 "+ MoveOrigin.class.getSimpleName()+";";
                vertexVec3Lines=vertexVec3Lines+"\n float "+ HeightOffset.class.getSimpleName()+"="+ VertexPosition.class.getSimpleName()+".y - "+ MoveOrigin.class.getSimpleName()+".y;";
                vertexTransformLines = vertexTransformLines + "\n" + VertexPosition.class.getSimpleName() + "*=" + MoveMatrix.class.getSimpleName() + ";";
                if(vec3Attribs.get(0) !=null) {
                    // w is 0 here so that the translation cells do not shift the normal.
                    vertexTransformLines = vertexTransformLines + "\n" + VertexNormal.class.getSimpleName() + "= (vec4(" + VertexNormal.class.getSimpleName() + ",0.0) * " + MoveMatrix.class.getSimpleName() + ").xyz;";
                }
            }

            @Override
            void fragmentSource() {

            }

        }

        /**
         * Feeds texture coordinates for one slot. Slot 0 declares the VertexTexCoord base, and
         * later slots blend it toward their target by Progress<index>.
         */
        class TexCoordAttribPlugin extends Plugin {
            int location;
            int index;

            TexCoordAttribPlugin(int index) {
                this.index=index;
            }

            @Override
            void init() {
                location = GLES20.glGetAttribLocation(programId, TexCoordAttribute.class.getSimpleName()+ index);
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                // A mesh with tex coords rebinds only when it differs from the previous draw's
                // mesh in this slot; the fallback path rebinds on every draw.
                if(meshes[index].hasTextures){
                    if(boundMeshes==null || meshes[index]!= boundMeshes[index]){
                        bindTexCoordAttrib(meshes[index], location);
                    }
                } else { // mesh without own texture coordinates: use the model's first mesh
                    bindTexCoordAttrib(node.model3D_0.meshes.get(0), location);
                }
            }

            @Override
            void vertexSource() {
                vertexAttributes =vertexAttributes +"\n"+"attribute vec2 "+ TexCoordAttribute.class.getSimpleName()+index+";";
                if(index==0) {
                    texCoordVaryingDecl=texCoordVaryingDecl+"\n varying vec2 "+ TexCoordVarying.class.getSimpleName()+"; ";
                    // The trailing "; " lets buildVertexSource append this name directly as a
                    // complete statement.
                    texCoordAttribName = TexCoordAttribute.class.getSimpleName()+ index +"; ";
                } else {
                    vertexVaryingTail =vertexVaryingTail +"\n"+ VertexTexCoord.class.getSimpleName()+"+="+ Progress.class.getSimpleName()+index+"*("+ TexCoordAttribute.class.getSimpleName()+index+"-"+ VertexTexCoord.class.getSimpleName()+");";
                }
            }

            @Override
            void fragmentSource() {

            }

        }

        /**
         * Feeds normals for one slot. Slot 0 adds the declaration, the vec4 wrap, the ModelMatrix
         * transform and the normalisation that other plugins read as VertexNormal.
         */
        class Vec3AttribPlugin extends Plugin {
            int location;
            int index;
            final String declaration;
            final String assignment;
            final String modelTransform;
            final String normalization;

            Vec3AttribPlugin(int index) {
                declaration="vec3 "+ VertexNormal.class.getSimpleName()+" = "+ NormalAttribute.class.getSimpleName()+this.index+";";
                assignment="vec4 "+ NormalVector.class.getSimpleName()+" = vec4("+ VertexNormal.class.getSimpleName()+", 0.0);";
                // w = 0 in NormalVector drops the ModelMatrix translation, so only rotation and
                // scale reach the normal, and the normalisation then removes uniform scale.
                modelTransform= VertexNormal.class.getSimpleName()+"=("+ ModelMatrix.class.getSimpleName()+"*"+ NormalVector.class.getSimpleName()+").xyz;";
                normalization= VertexNormal.class.getSimpleName()+"="+ VertexNormal.class.getSimpleName()+"/length("+ VertexNormal.class.getSimpleName()+");";
                this.index=index;
            }

            @Override
            void init() {
                location = GLES20.glGetAttribLocation(programId, NormalAttribute.class.getSimpleName()+ index);
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                if(meshes[index].hasNormals){
                    if(boundMeshes==null || meshes[index]!= boundMeshes[index]){
                        bindNormalAttrib(meshes[index], location);
                    }
                } else {
                    // mesh without own normals: use the model's first mesh
                    bindNormalAttrib(node.model3D_0.meshes.get(0), location);
                }
            }

            @Override
            void vertexSource() {
                vertexAttributes =vertexAttributes +"\nattribute vec3 "+ NormalAttribute.class.getSimpleName()+index+";";
                if(index==0) {
                    vertexVec3Decls=vertexVec3Decls+"\n "+declaration;
                    vertexVec4Decls=vertexVec4Decls+"\n "+assignment;
                    vertexNormalTransform=vertexNormalTransform+"\n "+modelTransform;
                    vertexNormalize=vertexNormalize+"\n "+normalization;
                } else {
                    // Normals blend toward the target frame in vertexNormalBlendLines, between
                    // the declaration and the model transform. The blended normal is then
                    // transformed and normalized.
                    vertexNormalBlendLines=vertexNormalBlendLines+ VertexNormal.class.getSimpleName()+"+="+ Progress.class.getSimpleName()+index+"*("+ NormalAttribute.class.getSimpleName()+index+"-"+ VertexNormal.class.getSimpleName()+");\n";
                }
            }

            @Override
            void fragmentSource() {

            }

        }

        /**
         * Feeds positions for one slot; drawNode's meshes array supplies the mesh at the same
         * index.
         */
        class Vec4AttribPlugin extends Plugin {
            int location;
            int index;

            Vec4AttribPlugin(int index){
                this.index=index;
            }

            @Override
            void init() {
                location= GLES20.glGetAttribLocation(programId, PositionAttribute.class.getSimpleName()+index);
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {

                // Rebinds only after activation or when this slot's mesh changed since the
                // previous draw.
                if(boundMeshes==null || boundMeshes[index]!=meshes[index]){
                    bindPositionAttrib(meshes[index],location);
                }

            }

            @Override
            void vertexSource() {
                vertexAttributes =vertexAttributes +"attribute vec4 "+ PositionAttribute.class.getSimpleName()+index+";\n";
            }

            @Override
            void fragmentSource() {

            }
        }

        /**
         * Uploads the outer projectionMatrix and turns the final statement into gl_Position =
         * ProjectionMatrix * VertexPosition.
         */
        class ProjectionPlugin extends Plugin {
            int location;
            ProjectionPlugin(){

            }

            @Override
            void init() {
                location=GLES20.glGetUniformLocation(programId, ""+ ProjectionMatrix.class.getSimpleName());
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                if(boundMeshes==null) {
                    GLES20.glUniformMatrix4fv(projectionLocation,1,false, projectionMatrix,0);
                }
            }

            @Override
            void vertexSource() {
                uniformDecls=uniformDecls+"uniform mat4 "+ ProjectionMatrix.class.getSimpleName()+";\n";
                // Assigned rather than appended, as gl_Position takes a single prefix.
                vertexPositionExpr =ProjectionMatrix.class.getSimpleName()+" * ";
            }

            @Override
            void fragmentSource() {

            }
        }

        /**
         * Binds each node's texture to unit 0 and declares the sampler. The sampler uniform is not
         * written, so it keeps GL's initial value 0, which selects unit 0.
         */
        class TexturePlugin extends Plugin {
            private int location;
            int unit =0;

            TexturePlugin() {

            }

            @Override
            void init() {
                location= GLES20.glGetUniformLocation(programId,""+ TextureSampler.class.getSimpleName());
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                // A null id leaves the current texture bound, and the same id as in the previous
                // draw skips the GL calls.
                Integer texId=node.texture.getTextureId();
                if(texId != null) {
                    if(boundTexture !=texId) {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0+ unit);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
                        boundTexture=texId;
                    }
                }
            }

            @Override
            void vertexSource() {

            }

            @Override
            void fragmentSource() {
                fragmentUniformDecls=fragmentUniformDecls+"\n uniform sampler2D "+ TextureSampler.class.getSimpleName()+"; ";
            }
        }

        /**
         * Chroma key: fragments close to the given colour lose that colour and alpha in proportion
         * to how close they are, with skipPower = max(0, 1 − distance/power). For example, power
         * 0.5 and distance 0.25 give 0.5. An exact match gives 1, leaving rgb at 0 and alpha
         * reduced by 1.
         */
        class TransparencyPlugin extends Plugin {
            float[] color;
            float power;

            TransparencyPlugin(float[] color, float power) {
                this.color=color;
                this.power=power;
            }

            @Override
            void init() {

            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {

            }

            @Override
            void vertexSource() {

            }

            @Override
            void fragmentSource() {
                transparencyDecl = transparencyDecl +  "const vec3 transparencyColor= vec3("+color[0]+","+color[1]+","+color[2]+");";
                fragmentTransparencyLines = fragmentTransparencyLines + "\n float skipPower= max(0.0 , 1.0-length("+FragmentColor.class.getSimpleName()+".rgb-transparencyColor)*"+(1f/power)+");\n"+FragmentColor.class.getSimpleName()+" -= vec4(transparencyColor*skipPower,skipPower);";
            }
        }

        /**
         * Discards fragments whose alpha is under 0.1.
         */
        class AlphaDiscardPlugin extends Plugin {
            AlphaDiscardPlugin(){

            }

            @Override
            void init() {

            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {

            }

            @Override
            void vertexSource() {

            }

            @Override
            void fragmentSource() {
                // Appended ahead of the transparency plugin's lines (compile adds
                // alphaDiscard first), so discarding tests the sampled alpha before the chroma
                // key.
                fragmentTransparencyLines=fragmentTransparencyLines+"\n if("+FragmentColor.class.getSimpleName()+".a<0.1){discard;}";
            }
        }

        /**
         * Derives texture coordinates from the transformed vertex position instead of an
         * attribute: TexCoordVarying = (x, −y)/value − value/2. For example, value 4 and position
         * (2, −2) give (0.5, 0.5) − 2 = (−1.5, −1.5).
         */
        class VaryingCoordPlugin extends Plugin {

            float value;
            VaryingCoordPlugin(float value){
                enableTexture();
                this.value=value;
            }
            @Override
            void init() {

            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {

            }

            @Override
            void vertexSource() {
                // Declares the varying itself, as texCoordVaryingDecl without a tex-coord attribute
                // stays empty.
                varyingDecls = varyingDecls + "\n varying vec2 " + TexCoordVarying.class.getSimpleName() + "; ";
                vertexTexCoordTail ="\n "+ TexCoordVarying.class.getSimpleName() +"=  vec2("+ VertexPosition.class.getSimpleName()+".x,-"+ VertexPosition.class.getSimpleName()+".y)/"+value+"-"+value/2+"; ";
            }

            @Override
            void fragmentSource() {
                fragmentTexCoordDecl = "vec2 "+ FragmentTexCoord.class.getSimpleName()+"="+ TexCoordVarying.class.getSimpleName()+";";
                fragmentColorExpr = "texture2D("+ TextureSampler.class.getSimpleName()+", "+ FragmentTexCoord.class.getSimpleName()+")";
            }
        }

        /**
         * Scales vertex colour by a factor based on the normal's distance to −GradientCenter. The
         * constructor turns on the base normal attribute and colour, both of which the generated
         * lines use.
         */
        class RadialGradientPlugin extends Plugin {
            int location;
            int flag=-1;
            float radius;
            float softness;

            RadialGradientPlugin(float radius, float softness){
                this.radius=radius;
                this.softness=softness;
                vec3Attribs.put(0, new Vec3AttribPlugin(0));
                enableColor();
            }
            @Override
            void init() {
                location = GLES20.glGetUniformLocation(programId,""+GradientCenter.class.getSimpleName());
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                // GradientCenter comes from the outer lightPosition and is sent once per
                // activation.
                if(boundMeshes==null) {
                    GLES20.glUniform3fv(location,1,lightPosition.getValues(),0);
                }
            }

            @Override
            void vertexSource() {
                uniformDecls=uniformDecls+"\nuniform vec3 "+ GradientCenter.class.getSimpleName()+";";
                // Factor = (radius + softness) − |VertexNormal + center|·softness. With radius 1
                // and softness 2, length 0.5 gives 2 and length 1.5 gives 0. It is computed in
                // vertexGradientFactor, before VertexColor is declared, and applied after it.
                vertexGradientFactor =vertexGradientFactor +" float "+ GradientFactor.class.getSimpleName()+" ="+(radius+softness)+"- length("+ VertexNormal.class.getSimpleName()+" + "+ GradientCenter.class.getSimpleName()+")*"+softness+";";
                // Only rgb is scaled, so alpha keeps the node colour's value; a factor above 1
                // brightens and one below 0 gives negative channels.
                vertexGradientLines = vertexGradientLines +"\n "+ VertexColor.class.getSimpleName()+".r *= "+ GradientFactor.class.getSimpleName()+" ;\n"+
                        VertexColor.class.getSimpleName()+".g *= "+ GradientFactor.class.getSimpleName()+" ;\n"+
                        VertexColor.class.getSimpleName()+".b *= "+ GradientFactor.class.getSimpleName()+" ;";
            }

            @Override
            void fragmentSource() {

            }
        }

        /**
         * Depth fog: blends FragmentColor toward FogColor as window depth passes the start value,
         * with FogFactor = clamp((gl_FragCoord.z − start) / (1 − end), 0, 1). Start 0.9 and end
         * 0.95 give 0 at depth 0.9, 0.5 at 0.925 and 1 at 0.95.
         */
        class PelenaPlugin extends Plugin {
            int location;
            float gorizontStartCoord=0.98f;
            float gorizontEndCoord=0.99f;


            PelenaPlugin(float startGorizonta, float endGorizonta){
                enableColor();
                gorizontStartCoord =startGorizonta;
                gorizontEndCoord =endGorizonta;
            }

            @Override
            void init() {
                location= GLES20.glGetUniformLocation(programId, ""+ FogColor.class.getSimpleName());
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                // Nodes without a pelenaColor use the outer defaultFogColor.
                if(node.pelenaColor ==null) {
                    GLES20.glUniform4fv(location,1,defaultFogColor,0);
                } else {
                    GLES20.glUniform4fv(location, 1,node.pelenaColor,0);
                }
            }

            @Override
            void vertexSource() {

            }

            @Override
            void fragmentSource() {
                fragmentUniformDecls=fragmentUniformDecls+"\nuniform vec4 "+ FogColor.class.getSimpleName()+";";
                fragmentPelenaLines =fragmentPelenaLines +"\nfloat "+ FogFactor.class.getSimpleName()+" = min(1.0,max(0.0,gl_FragCoord.z-"+ gorizontStartCoord +")*"+ 1f / (1f - gorizontEndCoord)+");";
                // fogBlendColor scales the fog alpha by the fragment's own alpha, so with the
                // default fog alpha of 0 fully fogged fragments become transparent.
                fragmentPelenaLines=fragmentPelenaLines+"vec4 fogBlendColor=vec4("+ FogColor.class.getSimpleName()+".rgb,"+ FogColor.class.getSimpleName()+".a * "+ FragmentColor.class.getSimpleName()+".a);";
                fragmentPelenaLines = fragmentPelenaLines + "\n" + FragmentColor.class.getSimpleName() + " = " + FragmentColor.class.getSimpleName() + " * (1.0-" + FogFactor.class.getSimpleName() + ") + fogBlendColor * " + FogFactor.class.getSimpleName() + ";";
            }
        }

        /**
         * Renders each vertex as a textured point that pulses, flashes and spins. One per-vertex
         * triangle wave over uTime sets size and brightness, and another sets the sprite's
         * rotation.
         */
        class SwirlPlugin extends Plugin {
            private int location;
            private int locationTime;

            SwirlPlugin(){
                enableColor();
                enableTexture();
            }

            @Override
            void init() {
                location= GLES20.glGetUniformLocation(programId, PointSize.class.getSimpleName());
                locationTime=GLES20.glGetUniformLocation(programId,"uTime");
                drawMode= GLES20.GL_POINTS;
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                if(boundMeshes==null){
                    // uTime = (uptime mod 1000) / 1000, which lies in [0, 1), so every cycle lasts
                    // one second; it is uploaded once per activation.
                    GLES20.glUniform1f(locationTime,(SystemClock.uptimeMillis() % 1000) / 1000f);
                }
                GLES20.glUniform1f(location, node.iskriSize);
            }

            @Override
            void vertexSource() {
                uniformDecls=uniformDecls+"\nuniform float "+ PointSize.class.getSimpleName()+";";
                uniformDecls=uniformDecls+"\n uniform float uTime;";

                varyingDecls = varyingDecls+"\n varying mat2 "+ SpriteRotation.class.getSimpleName()+";";
                // turn = |fract(...)·2 − 1|·3.14 lies in [0, 3.14], and the varying carries the
                // 2×2 rotation by that angle to the fragment shader.
                vertexVaryingAssign=vertexVaryingAssign+"\n" +
                        "float turn = abs(fract(uTime + ("+ PositionAttribute.class.getSimpleName()+"0.x+"+ PositionAttribute.class.getSimpleName()+"0.y)*10.0) * 2.0 - 1.0)*3.14;\n" +
                        "float sin_factor = sin(turn);\n" +
                        "float cos_factor = cos(turn);\n"+ SpriteRotation.class.getSimpleName()+" = mat2(cos_factor, sin_factor, -sin_factor, cos_factor);";
                // Phase = |fract(t + seed)·2 − 1| lies in [0, 1], and above 0.75 rgb gains up to
                // +1 (Phase 1 gives +1). Point size = PointSize·Phase / w, with w clamped to at
                // least 0.001.
                vertexPointSize =vertexPointSize +"\nfloat Phase =abs(fract(uTime + "+ PositionAttribute.class.getSimpleName()+"0.x*"+ PositionAttribute.class.getSimpleName()+"0.x+"+ PositionAttribute.class.getSimpleName()+"0.y*"+ PositionAttribute.class.getSimpleName()+"0.x*1273.75+"+ PositionAttribute.class.getSimpleName()+"0.z*947.25) * 2.0 - 1.0);\n" +
                        "if (Phase > 0.75) {\n" +
                        "    "+ VertexColor.class.getSimpleName()+" = vec4("+ VertexColor.class.getSimpleName()+".rgb+vec3(1.0,1.0,1.0)*((Phase - 0.75) * 4.0),"+ VertexColor.class.getSimpleName()+".a);\n" +
                        "};\n" +
                        "float distKoef =max( ("+ ProjectionMatrix.class.getSimpleName()+" * "+ VertexPosition.class.getSimpleName()+").w,0.001);\n" +
                        "gl_PointSize = "+ PointSize.class.getSimpleName()+" * Phase * (1.0/distKoef);";
            }

            @Override
            void fragmentSource() {
                fragmentColorExpr = "texture2D(" + TextureSampler.class.getSimpleName() + ", " + FragmentTexCoord.class.getSimpleName() + ")";

                // Rotates gl_PointCoord about the sprite centre (0.5, 0.5) by the varying matrix
                // before the texture is sampled.
                fragmentPointCoordSetup=fragmentPointCoordSetup+"\n" +
                        " vec2 coord  = gl_PointCoord;"+"\n\ncoord = (coord - 0.5) * "+ SpriteRotation.class.getSimpleName()+";\n"+
                        "coord += 0.5;\n";
                fragmentTexCoordDecl="\nvec2 "+ FragmentTexCoord.class.getSimpleName()+"=coord;";
            }


        }

        /**
         * Draws vertices as textured points whose size shrinks with clip-space w. For example,
         * PointSize 64 at w = 4 gives 16 pixels.
         */
        class PointSpritePlugin extends Plugin {
            private int location;

            PointSpritePlugin(){
                enableTexture();
            }

            @Override
            void init() {
                location= GLES20.glGetUniformLocation(programId, PointSize.class.getSimpleName());
                drawMode= GLES20.GL_POINTS;
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                GLES20.glUniform1f(location, node.iskriSize);
            }

            @Override
            void vertexSource() {
                uniformDecls=uniformDecls+"\nuniform float "+ PointSize.class.getSimpleName()+";";
                vertexPointSize =vertexPointSize +"\ngl_PointSize = "+ PointSize.class.getSimpleName()+"*(1.0/max( ("+ ProjectionMatrix.class.getSimpleName()+" * "+ VertexPosition.class.getSimpleName()+").w,0.001));";
            }

            @Override
            void fragmentSource() {
                fragmentTexCoordDecl="\nvec2 "+ FragmentTexCoord.class.getSimpleName()+"=gl_PointCoord;";
                fragmentColorExpr = "texture2D(" + TextureSampler.class.getSimpleName() + ", " + FragmentTexCoord.class.getSimpleName() + ")";
            }
        }

        /**
         * Drifting points drawn without projection: positions shift by the node's direction each
         * draw and wrap around the view.
         */
        class DirectionalPointPlugin extends PointSpritePlugin{
            int directionLocation;

            DirectionalPointPlugin(){
                projection =null;
            }

            @Override
            void init() {
                super.init();
                directionLocation = GLES20.glGetUniformLocation(programId, PointDirection.class.getSimpleName());
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {
                super.bind(meshes, node);
                GLES20.glUniform2f(directionLocation, node.direction.getX(), node.direction.getY());
            }

            @Override
            void vertexSource() {
                super.vertexSource();
                uniformDecls=uniformDecls+"\nuniform vec2 "+ PointDirection.class.getSimpleName()+";";
                // fract(...)·2.1 − 1.05 maps into [−1.05, 1.05), a little past the clip range, so
                // points leave the view before they wrap. For example, x = 0.9 with direction 0.2
                // gives fract(1.1) = 0.1 and then −0.84.
                vertexPositionWrap =vertexPositionWrap +"\n"+ VertexPosition.class.getSimpleName()+".xy=fract("+ VertexPosition.class.getSimpleName()+".xy+"+ PointDirection.class.getSimpleName()+".xy)*2.1-1.05;";

                // Assigned over the parent's line, which referenced ProjectionMatrix, a uniform
                // not declared once projection is null. The size now divides by z instead.
                vertexPointSize ="\ngl_PointSize = "+ PointSize.class.getSimpleName()+"*(1.0/max( ("+ VertexPosition.class.getSimpleName()+").z,0.001));";
            }

        }

        /**
         * Marks the program for drawBatch. It inherits the tex-coord and texture set-up, removes
         * projection and registers itself as batch. model is the renderer's plane, whose first
         * mesh drawBatch uses for every node.
         */
        class BatchPlugin extends TexCoordPlugin{
            /**
             * Nodes to draw in the next drawBatch, which clears this set when it finishes.
             */
            SparseArray<SceneNode> nodes=new SparseArray<>();
            Model3D model=GameApplication.getMainActivity().getGlesView().renderer.plane;

            BatchPlugin(){
                projection =null;
                batch=this;
            }

            /**
             * Empty, so drawNode binds nothing extra for the batch plugin; drawBatch does the
             * binds itself.
             */
            @Override
            void bind(Mesh[] meshes, SceneNode node) {

            }

            @Override
            void vertexSource() {
                super.vertexSource();
            }
        }

        /**
         * Standard texture mapping. It turns on the slot-0 tex-coord attribute and the texture,
         * passes VertexTexCoord through TexCoordVarying and samples the texture as the starting
         * FragmentColor.
         */
        class TexCoordPlugin extends Plugin {

            TexCoordPlugin(){
                texCoordAttribs.put(0, new TexCoordAttribPlugin(0));
                enableTexture();
            }

            @Override
            void init() {
            }

            @Override
            void bind(Mesh[] meshes, SceneNode node) {

            }

            @Override
            void vertexSource() {
                // Assigned rather than appended, so only one tex-coord tail ends up in the shader.
                vertexTexCoordTail ="\n "+ TexCoordVarying.class.getSimpleName() +" = "+ VertexTexCoord.class.getSimpleName()+"; ";
            }


            @Override
            void fragmentSource() {
                fragmentTexCoordDecl = "vec2 "+ FragmentTexCoord.class.getSimpleName()+"="+ TexCoordVarying.class.getSimpleName()+";";
                fragmentColorExpr = "texture2D("+ TextureSampler.class.getSimpleName()+", "+ FragmentTexCoord.class.getSimpleName()+")";
            }

        }

    }


    // GLSL names: each class gives its simple name to a shader attribute, uniform or variable.
    static class PositionAttribute {}
    static class NormalAttribute {}
    static class TexCoordAttribute {}
    static class ModelMatrix {}
    static class ProjectionMatrix {}
    static class NodeColor {}
    static class TextureSampler {}
    /**
     * Suffixed by the ProgressPlugin slot key, which also suffixes PositionAttribute,
     * NormalAttribute and TexCoordAttribute for the same slot.
     */
    static class Progress {}
    static class MoveOrigin {}
    static class MoveVector {}
    static class GradientCenter {}
    static class WaveParams {}
    static class ColorRotation {}
    static class FogColor {}
    static class PointSize {}
    static class PointDirection {}
    /**
     * Used by both SpotLightPlugin and PointLightPlugin, each with a suffix taken from the size of
     * its own list.
     */
    static class LightParams {}
    /**
     * Suffixed by the zero-based slot index.
     */
    static class WaterDrop {}
    static class WorldPosition {}
    static class ColorVarying {}
    static class TexCoordVarying {}
    static class SpriteRotation {}
    /**
     * This and the names after it are local variables inside the generated main functions rather
     * than shader inputs.
     */
    static class VertexPosition {}
    static class VertexColor {}
    static class NormalVector {}
    static class VertexNormal {}
    static class VertexTexCoord {}
    static class MoveMatrix {}
    static class HeightOffset {}
    static class GradientFactor {}
    static class LightOffset {}
    static class LightIntensity {}
    static class FragmentColor {}
    static class FragmentTexCoord {}
    static class WaveOffset {}
    static class FogFactor {}
    static class DropOffset {}
    static class DropStrength {}
    static class DropPhase {}
    static class DropWave {}
    static class DropAmplitude {}
}
