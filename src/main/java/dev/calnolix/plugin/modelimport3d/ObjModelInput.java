/*
 * Converts an OBJ mesh, with any MTL materials it names, into a glTF 2.0 JSON document whose
 * binary data sits in one base64 data URI, and passes that document to ModelInputNormalizer.gltf.
 * normalize reads OBJ lines and calls parseMaterials for each mtllib, which fills the same
 * material map that later face grouping reads. It then groups faces by material, triangulates each
 * face and deduplicates corners into per-material vertex lists. vectors, indices and the texture
 * step all append to one shared byte stream, padding it with align first. Any failed check throws
 * IllegalArgumentException with its message.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.sdk.json.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ObjModelInput {
    /**
     * Indices are zero-based, and -1 means the corner has no UV or normal. A UV-less corner gets a
     * fresh synthetic number in normalize, so it never equals another key in the dedup map and
     * always becomes its own vertex.
     */
    private record Corner(int position, int uv, int normal, int synthetic) {}
    /**
     * material holds the usemtl name in force when the face was read, or "" before any usemtl.
     */
    private record Face(List<Corner> corners, String material) {}
    /**
     * color is RGBA and defaults to opaque white; image is a package path for the diffuse texture,
     * or null when there is none.
     */
    private static final class Material {
        final String name;
        List<Double> color = List.of(1.0, 1.0, 1.0, 1.0);
        String image;
        Material(String name) { this.name = name; }
    }

    /**
     * base is passed with each mtllib name to ModelInputNormalizer.packageResource and
     * packagePath, so it resolves MTL files only. Textures are resolved later from the full path
     * stored in Material.image.
     */
    static byte[] normalize(byte[] input, Map<String,byte[]> files, String base) throws IOException {
        List<double[]> positions = new ArrayList<>();
        List<double[]> uvs = new ArrayList<>();
        int normals = 0, triangles = 0;
        List<Face> faces = new ArrayList<>();
        LinkedHashMap<String,Material> materials = new LinkedHashMap<>();
        String current = "";
        // The "" entry lets faces that come before any usemtl find a material; newmtl rejects
        // empty names, so an MTL file cannot replace it.
        materials.put("", new Material("default"));
        for (String line : lines(input)) {
            // Lines arrive trimmed and non-empty, so words[0] is always the keyword.
            String[] words = line.split("\\s+"); String k = words[0];
            switch (k) {
                // Exactly 3 or 4 numbers are allowed, which rejects vertex colours. An optional w
                // must equal 1.
                case "v" -> { require(words.length==4 || words.length==5, "OBJ v 字段不支持顶点颜色。"); double w=words.length==5?number(words[4]):1; require(w==1, "OBJ 齐次坐标要求 w=1。"); positions.add(new double[]{number(words[1]),number(words[2]),number(words[3])}); require(positions.size()<=100_000, "OBJ 顶点超限。"); }
                // The [0,1] range rules out repeating UVs. V is flipped to 1-v because glTF places
                // the texture origin at the top-left and OBJ at the bottom-left.
                case "vt" -> { require(words.length==3 || words.length==4, "OBJ vt 字段无效。"); double u=number(words[1]), v=number(words[2]); require(u>=0&&u<=1&&v>=0&&v<=1, "OBJ 重复 UV 暂不支持。"); if(words.length==4)require(number(words[3])==0,"OBJ 3D UV 暂不支持。"); uvs.add(new double[]{u,1-v}); require(uvs.size()<=100_000,"OBJ UV 超限。"); }
                // Normals are only checked and counted, and the count bounds vn references in
                // faces. Their values are never output, yet a different normal index still makes a
                // distinct vertex.
                case "vn" -> { require(words.length==4,"OBJ vn 字段无效。"); require(Math.hypot(Math.hypot(number(words[1]),number(words[2])),number(words[3]))>0,"OBJ 法线退化。"); require(++normals<=100_000,"OBJ 法线超限。"); }
                // The MTL file's own directory becomes the base for its map_Kd paths; for example
                // a path of "models/a.mtl" gives "models/", and a path with no slash gives "".
                case "mtllib" -> { String n=line.substring(k.length()).trim(); require(!n.isEmpty(),"OBJ mtllib 缺少文件名。"); byte[] mtl=ModelInputNormalizer.packageResource(files,base,n); String p=ModelInputNormalizer.packagePath(base,n); int s=p.lastIndexOf('/'); parseMaterials(mtl,files,s<0?"":p.substring(0,s+1),materials); }
                // Whether the material exists is checked only after parsing, so usemtl may come
                // before its mtllib.
                case "usemtl" -> { current=line.substring(k.length()).trim(); require(!current.isEmpty(),"OBJ 材质名为空。"); }
                case "f" -> {
                    // Four to 65 words means 3 to 64 corners.
                    require(words.length>=4&&words.length<=65,"OBJ 多边形需要 3–64 个角点。");
                    List<Corner> c = new ArrayList<>();
                    for (int i=1;i<words.length;i++) {
                        // The -1 limit keeps empty fields, so "1//3" splits to ["1","","3"] and
                        // the UV is skipped while the normal is kept.
                        String[] p=words[i].split("/",-1); require(p.length<=3&&!p[0].isEmpty(),"OBJ 角点字段无效。");
                        // Indices are resolved against the counts read so far, so negative
                        // relative indices refer only to earlier lines.
                        int vi=index(p[0],positions.size()), ti=p.length>1&&!p[1].isEmpty()?index(p[1],uvs.size()):-1, ni=p.length>2&&!p[2].isEmpty()?index(p[2],normals):-1;
                        c.add(new Corner(vi,ti,ni,-1));
                    }
                    // A polygon with n corners yields n-2 triangles; a quad, for example, adds 2.
                    triangles+=c.size()-2; require(triangles<=200_000,"OBJ 三角形超限。"); faces.add(new Face(List.copyOf(c),current));
                }
                case "o","g","s" -> {}
                default -> throw new IllegalArgumentException("不支持的 OBJ 字段："+k);
            }
        }
        // Faces are grouped in order of first use; each group becomes one primitive, and there can
        // be at most 32.
        require(!faces.isEmpty(),"OBJ 没有面。");
        LinkedHashMap<String,List<Face>> groups=new LinkedHashMap<>();
        for(Face f:faces){require(materials.containsKey(f.material()),"OBJ 使用了未定义材质："+f.material());groups.computeIfAbsent(f.material(),ignored->new ArrayList<>()).add(f);}require(groups.size()<=32,"OBJ 材质数量超限。");

        ByteArrayOutputStream bin=new ByteArrayOutputStream();List<Object>views=new ArrayList<>();List<Object>accs=new ArrayList<>();List<Object>prims=new ArrayList<>();List<Object>mats=new ArrayList<>();List<Object>images=new ArrayList<>();List<Object>texs=new ArrayList<>();LinkedHashMap<String,Integer>imageIds=new LinkedHashMap<>();int totalVertices=0;
        // map deduplicates corners within this material only, so a corner shared across materials
        // is written once per material.
        for(var en:groups.entrySet()){Material mat=materials.get(en.getKey());LinkedHashMap<Corner,Integer>map=new LinkedHashMap<>();List<double[]>P=new ArrayList<>();List<double[]>TX=new ArrayList<>();List<Integer>I=new ArrayList<>();int synth=0;
            // t holds local corner indices from triangulate. A UV-less corner gets a placeholder
            // UV chosen by its position in the triangle: j=0 gives (0,1), j=1 gives (1,1) and j=2
            // gives (0,0).
            for(Face f:en.getValue())for(int[]t:triangulate(f,positions))for(int j=0;j<3;j++){Corner raw=f.corners().get(t[j]);require(mat.image==null||raw.uv()>=0,"带贴图的 OBJ 面缺少 UV。");Corner c=raw.uv()>=0?raw:new Corner(raw.position(),-1,raw.normal(),synth++);Integer id=map.get(c);if(id==null){id=map.size();map.put(c,id);P.add(positions.get(c.position()));TX.add(c.uv()>=0?uvs.get(c.uv()):new double[]{j==1?1:0,j==2?0:1});}I.add(id);}
            // totalVertices adds up across all groups. imageIds keys textures by package path, so
            // a texture shared by several materials is converted and embedded only once.
            // packageResource gets base "" because mat.image already holds the resolved path.
            totalVertices+=map.size();require(totalVertices<=100_000,"OBJ 角点展开后超过 100,000 顶点。");int pos=vectors(bin,views,accs,P,3),uv=vectors(bin,views,accs,TX,2),idx=indices(bin,views,accs,I);LinkedHashMap<String,Object>pbr=new LinkedHashMap<>();pbr.put("baseColorFactor",mat.color);if(mat.image!=null){Integer ti=imageIds.get(mat.image);if(ti==null){byte[]image=ModelTextureNormalizer.png(ModelInputNormalizer.packageResource(files,"",mat.image));align(bin);int off=bin.size();require((long)bin.size()+image.length<=16_777_216,"OBJ 贴图资源展开超限。");bin.writeBytes(image);int v=views.size();views.add(Map.of("buffer",0,"byteOffset",off,"byteLength",image.length));int imgId=images.size();images.add(Map.of("bufferView",v,"mimeType","image/png"));ti=texs.size();texs.add(Map.of("source",imgId,"sampler",0));imageIds.put(mat.image,ti);}pbr.put("baseColorTexture",Map.of("index",ti));}
            // Each group adds one material and one primitive, so materialIndex matches the
            // primitive's position.
            int materialIndex=mats.size();mats.add(Map.of("name",mat.name,"pbrMetallicRoughness",pbr));prims.add(Map.of("attributes",Map.of("POSITION",pos,"TEXCOORD_0",uv),"indices",idx,"material",materialIndex));
        }require(bin.size()<=16_777_216,"OBJ 二进制展开超限。");
        // Textures use glTF's standard sampler codes for clamp-to-edge wrapping and linear
        // filtering; the sampler list is written only when at least one image exists.
        LinkedHashMap<String,Object>doc=new LinkedHashMap<>();doc.put("asset",Map.of("version","2.0"));doc.put("scene",0);doc.put("scenes",List.of(Map.of("nodes",List.of(0))));doc.put("nodes",List.of(Map.of("mesh",0)));doc.put("meshes",List.of(Map.of("primitives",prims)));doc.put("buffers",List.of(Map.of("uri","data:application/octet-stream;base64,"+Base64.getEncoder().encodeToString(bin.toByteArray()),"byteLength",bin.size())));doc.put("bufferViews",views);doc.put("accessors",accs);doc.put("materials",mats);if(!images.isEmpty()){doc.put("images",images);doc.put("textures",texs);doc.put("samplers",List.of(Map.of("wrapS",33071,"wrapT",33071,"magFilter",9729,"minFilter",9729)));}
        return ModelInputNormalizer.gltf(Json.bytes(doc),Map.of(),"");
    }

    /**
     * The name check also covers names from earlier mtllib files. out.size()<33 runs before each
     * put and out already holds the "" entry, so at most 32 MTL materials fit in total. Kd gets
     * alpha 1 appended. d must be 1 and Tr must be 0, which accepts only opaque materials. map_Kd
     * checks that the file exists and then stores its resolved path. The listed keys that are
     * ignored are accepted without effect.
     */
    private static void parseMaterials(byte[] input,Map<String,byte[]>files,String base,Map<String,Material>out){Material current=null;for(String line:lines(input)){String[]words=line.split("\\s+");String k=words[0];if(k.equals("newmtl")){String n=line.substring(k.length()).trim();require(!n.isEmpty()&&!out.containsKey(n),"MTL 材质名重复或为空。");require(out.size()<33,"MTL 材质数量超限。");out.put(n,current=new Material(n));continue;}require(current!=null,"MTL 属性出现在 newmtl 之前。");switch(k){case "Kd"->{require(words.length==4,"MTL Kd 无效。");ArrayList<Double>c=new ArrayList<>();for(int i=1;i<4;i++){double v=number(words[i]);require(v>=0&&v<=1,"MTL Kd 超出基础色范围。");c.add(v);}c.add(1.0);current.color=List.copyOf(c);}case "d","Tr"->{require(words.length==2,"MTL 透明度字段无效。");require(number(words[1])==(k.equals("d")?1:0),"暂不支持透明 MTL 材质。");}case "map_Kd"->{String tex=line.substring(k.length()).trim();require(!tex.startsWith("-"),"MTL map_Kd 变换选项暂不支持。");ModelInputNormalizer.packageResource(files,base,tex);current.image=ModelInputNormalizer.packagePath(base,tex);}case "Ka","Ks","Ke","Ns","Ni","Tf","illum","map_Ka","map_bump","bump"->{}default->throw new IllegalArgumentException("不支持的 MTL 字段："+k);}}}
    /**
     * Writes float32 values in little-endian order into a view aligned to 4 bytes, and returns the
     * new accessor index. Narrowing to float can overflow, for example 1e39 becomes infinity,
     * which is rejected. 5126 is glTF's FLOAT component type.
     */
    private static int vectors(ByteArrayOutputStream stream,List<Object>views,List<Object>accessors,List<double[]>values,int size){align(stream);int off=stream.size();ByteBuffer b=ByteBuffer.allocate(values.size()*size*4).order(ByteOrder.LITTLE_ENDIAN);for(double[]v:values)for(double x:v){float f=(float)x;require(Float.isFinite(f),"OBJ 坐标不能转换为有限 float。");b.putFloat(f);}stream.writeBytes(b.array());int view=views.size();views.add(Map.of("buffer",0,"byteOffset",off,"byteLength",b.capacity()));int id=accessors.size();accessors.add(Map.of("bufferView",view,"componentType",5126,"count",values.size(),"type",size==3?"VEC3":"VEC2"));return id;}
    /**
     * Writes uint32 indices (glTF component type 5125) in little-endian order and returns the new
     * accessor index.
     */
    private static int indices(ByteArrayOutputStream stream,List<Object>views,List<Object>accessors,List<Integer>values){align(stream);int off=stream.size();ByteBuffer b=ByteBuffer.allocate(values.size()*4).order(ByteOrder.LITTLE_ENDIAN);for(int i:values)b.putInt(i);stream.writeBytes(b.array());int view=views.size();views.add(Map.of("buffer",0,"byteOffset",off,"byteLength",b.capacity()));int id=accessors.size();accessors.add(Map.of("bufferView",view,"componentType",5125,"count",values.size(),"type","SCALAR"));return id;}

    // Projects the face onto the plane of its dominant Newell-normal axis; convex faces are fanned, others ear-clipped.
    private static List<int[]> triangulate(Face face,List<double[]>positions){int n=face.corners().size();List<double[]>p=new ArrayList<>();for(Corner c:face.corners())p.add(positions.get(c.position()));double[]nn=new double[3];for(int i=0;i<n;i++){double[]a=p.get(i),b=p.get((i+1)%n);nn[0]+=(a[1]-b[1])*(a[2]+b[2]);nn[1]+=(a[2]-b[2])*(a[0]+b[0]);nn[2]+=(a[0]-b[0])*(a[1]+b[1]);}int axis=0;for(int i=1;i<3;i++)if(Math.abs(nn[i])>Math.abs(nn[axis]))axis=i;require(Math.abs(nn[axis])>1e-12,"OBJ 多边形退化。");int x=(axis+1)%3,y=(axis+2)%3;double s=Math.signum(nn[axis]);for(int i=0;i<n;i++)for(int j=i+1;j<n;j++){if(j==i+1||(i==0&&j==n-1))continue;double[]a=p.get(i),b=p.get((i+1)%n),c=p.get(j),d=p.get((j+1)%n);double d1=cross(a,b,c,x,y),d2=cross(a,b,d,x,y),d3=cross(c,d,a,x,y),d4=cross(c,d,b,x,y);require(!(d1*d2<=0&&d3*d4<=0&&Math.max(Math.min(a[x],b[x]),Math.min(c[x],d[x]))<=Math.min(Math.max(a[x],b[x]),Math.max(c[x],d[x]))&&Math.max(Math.min(a[y],b[y]),Math.min(c[y],d[y]))<=Math.min(Math.max(a[y],b[y]),Math.max(c[y],d[y]))),"OBJ 多边形自交或重叠。");}boolean convex=true;for(int i=0;i<n;i++)if(cross(p.get(i),p.get((i+1)%n),p.get((i+2)%n),x,y)*s<=0)convex=false;ArrayList<int[]>out=new ArrayList<>();if(convex){for(int i=1;i<n-1;i++)out.add(new int[]{0,i,i+1});return out;}ArrayList<Integer>list=new ArrayList<>();for(int i=0;i<n;i++)list.add(i);while(list.size()>3){boolean found=false;for(int at=0;at<list.size();at++){int ia=list.get((at+list.size()-1)%list.size()),ib=list.get(at),ic=list.get((at+1)%list.size());if(cross(p.get(ia),p.get(ib),p.get(ic),x,y)*s<=1e-12)continue;boolean contains=false;for(int q:list)if(q!=ia&&q!=ib&&q!=ic&&cross(p.get(ia),p.get(ib),p.get(q),x,y)*s>=0&&cross(p.get(ib),p.get(ic),p.get(q),x,y)*s>=0&&cross(p.get(ic),p.get(ia),p.get(q),x,y)*s>=0){contains=true;break;}if(!contains){out.add(new int[]{ia,ib,ic});list.remove(at);found=true;break;}}require(found,"OBJ 多边形无法可靠三角化，请检查自交或重复角点。");}out.add(new int[]{list.get(0),list.get(1),list.get(2)});return out;}
    /**
     * Gives the 2D cross product of b-a and c-a in the projected x/y plane. Its sign shows the
     * turn direction, and triangulate multiplies it by the normal's sign.
     */
    private static double cross(double[]a,double[]b,double[]c,int x,int y){return(b[x]-a[x])*(c[y]-a[y])-(b[y]-a[y])*(c[x]-a[x]);}
    /**
     * Positive OBJ indices are 1-based and negative ones count back from the end; with count 5,
     * raw 3 gives 2 and raw -1 gives 4.
     */
    private static int index(String s,int count){int raw=Integer.parseInt(s);require(raw!=0,"OBJ 索引不能为 0。");int i=raw>0?raw-1:count+raw;require(i>=0&&i<count,"OBJ 索引越界。");return i;}
    /**
     * Double.parseDouble throws NumberFormatException on text that is not a number; the extra
     * check rejects NaN and infinity.
     */
    private static double number(String s){double v=Double.parseDouble(s);require(Double.isFinite(v),"OBJ/MTL 数值必须有限。");return v;}
    /**
     * Strict UTF-8 decoding rejects malformed bytes. The split handles any line break, text after
     * # is dropped, and lines are trimmed, with empty lines omitted.
     */
    private static List<String> lines(byte[] bytes){require(bytes.length<=16_777_216,"OBJ/MTL 文件超限。");String s;try{s=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();}catch(CharacterCodingException e){throw new IllegalArgumentException("OBJ/MTL 需要 UTF-8 编码。",e);}List<String>out=new ArrayList<>();for(String raw:s.split("\\R")){int c=raw.indexOf('#');String line=(c<0?raw:raw.substring(0,c)).trim();require(line.length()<=16_384,"OBJ/MTL 单行超限。");if(!line.isEmpty())out.add(line);}return out;}
    /**
     * Padding to a multiple of 4 lets every float and uint32 view start at an aligned byteOffset.
     */
    private static void align(ByteArrayOutputStream s){while(s.size()%4!=0)s.write(0);}private static void require(boolean value,String message){if(!value)throw new IllegalArgumentException(message);}
}
