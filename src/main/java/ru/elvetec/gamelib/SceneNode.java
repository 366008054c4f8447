/*
 * Holds the render state of one object in a 3D scene: up to two models with frame indices and a
 * progress value, a texture, a color, a 4x4 model matrix, spot lights, a direction and a position,
 * plus extras keyed by program. The constructors that take a position, rotation and scale allocate
 * a 16-float matrix and fill it through Renderer.setTransform. The matrix constructor stores the
 * given array as it is. toString builds a description once and caches it in nodeName.
 */
package ru.elvetec.gamelib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SceneNode  {
   public Model3D model3D_0;
   public Model3D model3d_1;
   public TextureCache.CachedTexture texture;
   public int frame0;
   public int frame1;
   public float progressFrom_0_to_1;
   public float iskriSize;
   public float[]pelenaColor;
   public float[] modelMatrix;
   /**
    * Created lazily by putExtra; each NodeProgram key holds at most one value, and a later put
    * replaces the earlier one.
    */
   private HashMap<NodeProgram,Object> extras;
   public float[] color;
   public ArrayList<float[]>spotLights;
   public Vector3 direction;
   public Vector3 position;
   // кэш строки toString()
   public String nodeName;
   public SceneNode(Model3D model3d, int frame0, TextureCache.CachedTexture texture, float x, float y, float z, float rotX, float rotY, float rotZ, float scaleX, float scaleY, float scaleZ){
      // The delegated constructor stores this fresh array, and setModelMatrix then fills it in
      // place.
      this(model3d,frame0,texture,new float[16]);
      setModelMatrix(x,y,z,rotX,rotY,rotZ,scaleX,scaleY,scaleZ);
   }
   public SceneNode(Model3D model3d, int frame0, TextureCache.CachedTexture texture, float x, float y, float z, float rotX, float rotY, float rotZ, float scaleX, float scaleY, float scaleZ,ArrayList<float[]>aspotLights) {
      this(model3d, frame0, texture, x, y, z, rotX, rotY, rotZ, scaleX, scaleY, scaleZ);
      // The list is stored by reference, so the caller's later changes to it show up in this node.
      spotLights=aspotLights;
   }

   public enum NodeProgram{
      ColorMove_float,
      WaperDrops,
      Program,ModelMatrix2
   }
   public SceneNode(Model3D model3d, int frame0, TextureCache.CachedTexture texture, float[]modelmatrix) {
      this.model3D_0 = model3d;
      this.frame0 = frame0;
      this.texture = texture;
      this.modelMatrix = modelmatrix;
      // Copies the first four values of the shared white constant, so changing this node's color
      // leaves the constant untouched.
      color = Arrays.copyOf(ColorPicker.WHITE_COLOR, 4);
   }
   /**
    * Returns null when nothing was ever stored, when the key is absent, or when it was stored with
    * a null value.
    */
   public Object getExtra(NodeProgram program){
      if(extras!=null){
         return extras.get(program);
      }
      return null;
   }
   public void putExtra(NodeProgram program,Object val){
      if(extras==null){
         extras=new HashMap<>();
      }
      extras.put(program,val);
   }
   public void setModelMatrix(float x, float y, float z, float rotX, float rotY, float rotZ, float scaleX, float scaleY, float scaleZ){
      // Renderer.setTransform takes the scale triple before the rotation triple, so the arguments
      // are passed in a different order from this method's parameters.
      Renderer.setTransform(modelMatrix, x, y, z, scaleX, scaleY, scaleZ, rotX, rotY, rotZ);
   }

   @Override
   public String toString() {
      if(nodeName==null){
         StringBuilder sb=new StringBuilder("Node:");
         sb.append("\nframe0=");
         sb.append(frame0);
         sb.append("\nframe1=");
         sb.append(frame1);
         sb.append("\nprogressFrom_0_to_1=");
         sb.append(progressFrom_0_to_1);
         // A model prints by getKey() rather than by its own toString, and a missing model prints
         // as null.
         Model3D ml3d=model3D_0;
         sb.append("\nmodel3D_0=");
         if(ml3d!=null){
            sb.append(model3D_0.getKey());
         }else{
            sb.append(ml3d);
         }
         ml3d=model3d_1;
         sb.append("\nmodel3d_1=");
         if(ml3d!=null){
            sb.append(model3d_1.getKey());
         }else{
            sb.append(ml3d);
         }
         sb.append("\ntexture=");
         sb.append(texture);
         sb.append("\ncolor=");
         // Reads four components, so color must be non-null with at least four elements, as the
         // constructors leave it.
         sb.append(color[0]);
         sb.append(",");
         sb.append(color[1]);
         sb.append(",");
         sb.append(color[2]);
         sb.append(",");
         sb.append(color[3]);
         nodeName=sb.toString();
      }
      return nodeName;
   }
}
