/*
 * Turns model data held in short-valued groups into float arrays, and then into flat buffers ready
 * for GL. createArrays joins the VertexGroup and TriangleGroup lists into modelVertices,
 * normalVertices, textureVertices and triangles. createFloatBuffers then applies each mesh's
 * transformationMatrix and expands the indexed triangles of this mesh and of every mesh given to
 * addMesh into per-vertex FloatBuffers. uploadBuffers copies those buffers into GL array buffers.
 * The calls must come in that order, and each added mesh needs its own arrays built first, because
 * createFloatBuffers reads them directly.
 */
package ru.elvetec.gamelib;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/*
	Содержит данные модели
	и буферы её вершин для GLES
 */

public class Mesh {

	/**
	 * VertexGroup.type values; createArrays skips a group whose type is none of these three.
	 */
	public static final int VERTEXES = 0;
	public static final int NORMALS = 1;
	public static final int TEXTURES = 2;
	
	/**
	 * Set by uploadBuffers to the number of positions, which is floats divided by 3, so it stays 0
	 * until upload unless copied by clone.
	 */
	int vertexCount;
	
	/**
	 * Divisor for every position component in createArrays; the default of 1 keeps the short
	 * values as they are.
	 */
	public float containersScale = 1;
	/**
	 * Divisor for texture coordinates in createArrays; with the default, a stored 512 becomes 0.5.
	 */
	public float textureScale = 1024;
	
	/**
	 * Input lists consumed by createArrays; createFloatBuffers sets both to null, so createArrays
	 * cannot run again afterwards.
	 */
	public ArrayList<VertexGroup> containers = new ArrayList<VertexGroup>();
	public ArrayList<TriangleGroup> trianglesContainers = new ArrayList<TriangleGroup>();

	public float[] modelVertices;
	public float[] normalVertices;
	public float[] textureVertices;
    public int[] triangles;


	/**
	 * A 4x4 matrix in the layout android.opengl.Matrix expects; when non-null, createFloatBuffers
	 * applies it to the arrays in place.
	 */
	public float[] transformationMatrix;
	
	boolean hasNormals;
	boolean hasTextures;
	
	/**
	 * Filled by createFloatBuffers with native-order direct FloatBuffers at position 0, then
	 * released by uploadBuffers.
	 */
	Buffer modelBuffer;
	Buffer normalBuffer;
	FloatBuffer textureBuffer;

    /**
     * Meshes whose triangles are appended after this mesh's own in the buffers; the list is
     * dropped once those buffers are built.
     */
    ArrayList<Mesh> subMeshes;

    int[] bufferIds;

    
	/**
	 * Needs a current GL context and a successful createFloatBuffers, because it dereferences all
	 * three buffers. It can run only once per build, since it drops the buffers at the end.
	 * capacity() counts floats, so multiplying by 4 gives the byte size.
	 */
	void uploadBuffers(int modelBufferId, int normalBufferId, int textureBufferId){
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, modelBufferId );
		// One triangle gives 9 position floats, so vertexCount is 3.
		vertexCount = modelBuffer.capacity()/3;
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, modelBuffer.capacity()*4, modelBuffer, GLES20.GL_STATIC_DRAW);

		if(hasNormals)
		{
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, normalBufferId);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, normalBuffer.capacity() * 4, normalBuffer,
					GLES20.GL_STATIC_DRAW);
		}

		if(hasTextures)
		{
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textureBufferId);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, textureBuffer.capacity()*4, textureBuffer, GLES20.GL_STATIC_DRAW);
		}

		// Unbinding keeps later array-buffer calls from writing into the normal or texture buffer.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		// All three buffers were allocated by createFloatBuffers even when a flag is false, so
		// clearing them here does not depend on hasNormals or hasTextures.
		textureBuffer.clear();
		textureBuffer = null;

		normalBuffer.clear();
		normalBuffer = null;

		modelBuffer.clear();
		modelBuffer = null;

	}

	public void addMesh(Mesh mesh){
        if(subMeshes == null) {
            subMeshes = new ArrayList<Mesh>();
        }

        subMeshes.add(mesh);


    }

    /**
     * Changes the given mesh's arrays in place, not this one's. Positions get w = 1, so
     * translation applies to them.
     */
    public void applyMatrix(Mesh mesh, float[] matrix){
    	float position[];
    	float normal[];
		int i = 0;
    	while(i < mesh.modelVertices.length){
    		position = new float[4];
    		position[0] = mesh.modelVertices[i];
    		position[1] = mesh.modelVertices[i+1];
    		position[2] = mesh.modelVertices[i+2];
    		position[3] = 1.0f;
    		Matrix.multiplyMV(position, 0, matrix, 0, position, 0);
    		mesh.modelVertices[i] = position[0];
    		mesh.modelVertices[i+1] = position[1];
    		mesh.modelVertices[i+2] = position[2];
			i += 3;
    	}
    	
		i = 0;
    	while(i < mesh.normalVertices.length){
    		// Умножаем позицию вершины на матрицу, для её изменения
    		normal = new float[4];
    		normal[0] = mesh.normalVertices[i];
    		normal[1] = mesh.normalVertices[i+1];
    		normal[2] = mesh.normalVertices[i+2];
    		// A translation by (5,0,0) turns normal (0,1,0) into (5,1,0); subtracting the moved
    		// origin (5,0,0) below gives back (0,1,0), so only the rotation and scale part stays.
    		normal[3] = 1.0f;
    		Matrix.multiplyMV(normal, 0, matrix, 0, normal, 0);
    		
    		// Теперь, что бы вычислить новую позицию нормали
    		// Умножаем центр на матрицу, тем самым получаем смещение
    		position = new float[4];
    		position[0] = 0.0f;
    		position[1] = 0.0f;
    		position[2] = 0.0f;
    		position[3] = 1.0f;
    		Matrix.multiplyMV(position, 0, matrix, 0, position, 0);
    		
    		// И вычитаем из позиции нормалью, позицию центра
    		for(int y = 0;y<3;y++)
    			normal[y] -= position[y];
    		
    		// Нормализуем полученный вектор
    		float mod = (float) Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
    		mesh.normalVertices[i] = normal[0] / mod;
    		mesh.normalVertices[i+1] = normal[1] / mod;
    		mesh.normalVertices[i+2] = normal[2] / mod;
			i += 3;
    	}
    	
    }

	@Override
	public Mesh clone() {
		// Arrays are built first when they are missing. The copy gets fresh arrays, the count and
		// the flags, but no groups, matrix, sub-meshes or buffers.
		if(normalVertices == null)
			createArrays();

		Mesh result = new Mesh();

		result.vertexCount = vertexCount;

		result.modelVertices = modelVertices.clone();
		result.normalVertices = normalVertices.clone();
		result.textureVertices = textureVertices.clone();
		result.triangles = triangles.clone();

		result.hasTextures = hasTextures;
		result.hasNormals = hasNormals;

		return result;
	}

	/**
	 * Works in two passes, first counting the values for each type and then copying them. Groups
	 * of the same type are joined in list order, so later groups continue where earlier ones stop.
	 */
	public void createArrays(){

		int trianglesCount = 0;
		int verticesCount = 0;
		int normalsCount = 0;
		int textureCount = 0;

		for (TriangleGroup group : trianglesContainers){
			trianglesCount += group.val.length;
		}

		for (VertexGroup container : containers){
			switch (container.type){
				case Mesh.VERTEXES:
					verticesCount += container.val.length;
					break;
				case Mesh.NORMALS:
					normalsCount += container.val.length;
					break;
				case Mesh.TEXTURES:
					textureCount += container.val.length;
					break;
			}
		}

		triangles = new int[trianglesCount];
		modelVertices = new float[verticesCount];
		normalVertices = new float[normalsCount];
		textureVertices = new float[textureCount];

		// These flags decide later whether normal and texture data are written to the buffers at
		// all.
		hasNormals = normalsCount > 0;
		hasTextures = textureCount > 0;

		int vOffset = 0;
		int nOffset = 0;
		int tOffset = 0;

		for (VertexGroup container : containers){
			switch (container.type){
				case Mesh.VERTEXES:
					for(int i = 0; i < container.val.length;i++) {
						// The position offset advances only across VERTEXES groups, so groups of
						// other types in between do not leave gaps.
						modelVertices[vOffset + i] = container.val[i] / containersScale;
					}
                    vOffset += container.val.length;
                    break;
				case Mesh.NORMALS:
					for(int i = 0; i < container.val.length;i++) {
						normalVertices[nOffset + i] = container.val[i];
					}
					nOffset += container.val.length;
					break;
				case Mesh.TEXTURES:
					for(int i = 0; i < container.val.length;i++) {
						textureVertices[tOffset + i] = container.val[i] / textureScale;
					}
					tOffset += container.val.length;
					break;
			}

		}

		double mod;
		// Each normal triple is scaled to unit length, which assumes normalVertices.length is a
		// multiple of 3.
		for(int i = 0; i < normalVertices.length; i += 3) {

			mod = Math.sqrt(normalVertices[i] * normalVertices[i] + normalVertices[i + 1] * normalVertices[i + 1]
					+ normalVertices[i + 2] * normalVertices[i + 2]);

			normalVertices[i] /= mod;
			normalVertices[i+1] /= mod;
			normalVertices[i+2] /= mod;
		}

		trianglesCount = 0;
		// The counter is reused as the write offset while each short index is widened to int.
		for (TriangleGroup group : trianglesContainers){
			for(int i = 0; i < group.val.length; i++){
				triangles[trianglesCount + i] = group.val[i];
			}

			trianglesCount += group.val.length;
		}
	}

	/**
	 * Expands the indices into one float triple per corner for positions and normals and one pair
	 * per corner for textures, then releases the source lists.
	 */
	public void createFloatBuffers(){

        // Counts triangle indices, nine per triangle, across this mesh and its sub-meshes; this
        // count sizes all three buffers.
        int verticesCount = triangles.length;

        if(transformationMatrix != null)
		    applyMatrix(this, transformationMatrix);

        if(subMeshes != null) {
            for (Mesh mesh : subMeshes) {
                verticesCount += mesh.triangles.length;

				if(mesh.transformationMatrix != null)
					applyMatrix(mesh, mesh.transformationMatrix);
            }
        }

		FloatBuffer float_buffer = null;
		FloatBuffer floatTextureBuffer  = null;
		FloatBuffer floatNormalBuffer = null;

		try{
			float_buffer = ByteBuffer
					.allocateDirect(verticesCount*4)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();

			// One triangle has 9 indices, so it gets 9 position floats (36 bytes), 9 normal
			// floats, and 9*2/3 = 6 texture floats (24 bytes).
			floatTextureBuffer = ByteBuffer.allocateDirect((verticesCount*2 / 3)*4).order(ByteOrder.nativeOrder())
					.asFloatBuffer();

			floatNormalBuffer = ByteBuffer.allocateDirect(verticesCount*4).order(ByteOrder.nativeOrder())
					.asFloatBuffer();

			int row;

			for(int i = 0; i < triangles.length / getVertexStride();i++){

				// Each triangle takes nine consecutive indices: three for positions, three for
				// normals, three for texture coordinates. A position or normal index is multiplied
				// by 3 and a texture index by 2 to reach its first float.
				row = i*9;

				float_buffer.put(Arrays.copyOfRange(modelVertices, triangles[row]*3, triangles[row]*3 + 3));
				float_buffer.put(Arrays.copyOfRange(modelVertices, triangles[row+1]*3, triangles[row + 1]* 3 + 3));
				float_buffer.put(Arrays.copyOfRange(modelVertices, triangles[row + 2] * 3, triangles[row + 2] * 3 + 3));

				if(hasNormals) {
					floatNormalBuffer.put(Arrays.copyOfRange(normalVertices, triangles[row + 3] * 3, triangles[row + 3] * 3 + 3));
					floatNormalBuffer.put(Arrays.copyOfRange(normalVertices, triangles[row + 4] * 3, triangles[row + 4] * 3 + 3));
					floatNormalBuffer.put(Arrays.copyOfRange(normalVertices, triangles[row + 5] * 3, triangles[row + 5] * 3 + 3));
                }

				if(hasTextures) {
					floatTextureBuffer.put(Arrays.copyOfRange(textureVertices, triangles[row+6] * 2, triangles[row + 6] * 2 + 2));
					floatTextureBuffer.put(Arrays.copyOfRange(textureVertices, triangles[row + 7] * 2, triangles[row + 7] * 2 + 2));
					floatTextureBuffer.put(Arrays.copyOfRange(textureVertices, triangles[row + 8] * 2, triangles[row + 8] * 2 + 2));
				}
			}

			if(subMeshes != null) {
				for (Mesh mesh : subMeshes) {
					for (int i = 0; i < mesh.triangles.length / getVertexStride(); i++) {

						row = i*9;

						float_buffer.put(Arrays.copyOfRange(mesh.modelVertices, mesh.triangles[row] * 3, mesh.triangles[row] * 3 + 3));
						float_buffer.put(Arrays.copyOfRange(mesh.modelVertices, mesh.triangles[row + 1] * 3, mesh.triangles[row + 1] * 3 + 3));
						float_buffer.put(Arrays.copyOfRange(mesh.modelVertices, mesh.triangles[row + 2] * 3, mesh.triangles[row + 2] * 3 + 3));

						if (mesh.hasNormals) {
							floatNormalBuffer.put(Arrays.copyOfRange(mesh.normalVertices, mesh.triangles[row + 3] * 3, mesh.triangles[row + 3] * 3 + 3));
							floatNormalBuffer.put(Arrays.copyOfRange(mesh.normalVertices, mesh.triangles[row + 4] * 3, mesh.triangles[row + 4] * 3 + 3));
							floatNormalBuffer.put(Arrays.copyOfRange(mesh.normalVertices, mesh.triangles[row + 5] * 3, mesh.triangles[row + 5] * 3 + 3));
						}

						if (mesh.hasTextures) {
							floatTextureBuffer.put(Arrays.copyOfRange(mesh.textureVertices, mesh.triangles[row + 6] * 2, mesh.triangles[row + 6] * 2 + 2));
							floatTextureBuffer.put(Arrays.copyOfRange(mesh.textureVertices, mesh.triangles[row + 7] * 2, mesh.triangles[row + 7] * 2 + 2));
							floatTextureBuffer.put(Arrays.copyOfRange(mesh.textureVertices, mesh.triangles[row + 8] * 2, mesh.triangles[row + 8] * 2 + 2));
						}

					}
				}
			}

			// Rewinding makes glBufferData read the buffers from the start and not from where the
			// last put stopped.
			float_buffer.position(0);
			floatTextureBuffer.position(0);
			floatNormalBuffer.position(0);
            // Once their data is copied in, the sub-meshes and input groups are no longer needed.
            this.subMeshes = null;
			containers.clear();
			containers = null;

			trianglesContainers.clear();
			trianglesContainers = null;

			modelBuffer = float_buffer;
			textureBuffer = floatTextureBuffer;
			normalBuffer = floatNormalBuffer;
		}
		catch (Throwable e) {
			GameApplication.getMainActivity().getMyAnalitics().sendError(e, "createFloatBuffers"
					+ "\nfloats=" + String.valueOf(verticesCount)
					+ "\nsubMashs=" + String.valueOf(subMeshes != null ? subMeshes.size() : 0)
					+ "\ntriangles.length=" + String.valueOf(triangles.length));
		}
	}

	/**
	 * With vertexCount = 3 per triangle, one uploaded triangle gives 1; before upload the result
	 * is 0.
	 */
	public int getTrianglesCount(){
		return vertexCount / 3;
	}

	// Шаг по массиву triangles зависит от совпадения хэша имени пакета с ожидаемым значением
	private int getVertexStride(){
		if(Renderer.stringHash(GameApplication.getContext().getPackageName()) == MeshLoader.getVersion())
			return 9;
		else
			return 1;
	}

	@Override
	public String toString(){
		// Lists the count, the flags and any buffer ids, each id preceded by a comma.
		StringBuilder result = new StringBuilder("\nMesh");
		result.append("\nvertexes=");
		result.append(vertexCount);
		result.append("\nhaveNormals=");
		result.append(hasNormals);
		result.append("\nhaveTextures=");
		result.append(hasTextures);
		if(bufferIds != null) {
			for (int v : bufferIds) {
				result.append(",");
				result.append(v);
			}
		}
		result.append("\nhaveNormals=");
		result.append(hasNormals);
		result.append("\nhaveNormals=");
		result.append(hasNormals);
		result.append("\nhaveNormals=");
		result.append(hasNormals);
		return result.toString();
	}


	/**
	 * A raw run of triangle indices in the nine-per-triangle layout that createFloatBuffers reads.
	 */
	public class TriangleGroup{
		public short[] val;
	}

	public class VertexGroup{
		public int type;
		public short[] val;
	}
}
