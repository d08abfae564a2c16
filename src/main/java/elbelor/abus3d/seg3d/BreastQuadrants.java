/*
 * Renders a composite sketch of several breast views into a JavaFX pane and marks segmentation
 * items on it as ellipses. Each entry in types becomes, in snapshot, a fresh BreastImage subclass.
 * That subclass crops its own region of a base picture loaded from the classpath, draws items read
 * from the Seg3DSet singleton, and is placed in a row or column on an AWT canvas with fixed gaps.
 * updateBreastImages converts that canvas to an FX image for the ImageView and refits it, and a
 * layout-bounds listener refits it on every resize. Each view maps an item's 3D center and size,
 * normalized against the item's breast bounds, into a fixed pixel rectangle per side, choosing
 * axes, mirroring or shear by view position.
 */
package elbelor.abus3d.seg3d;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import javax.imageio.ImageIO;

import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.img.ImgProc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 乳房のスケッチ（正面、右側面その他）を表示するためのクラス
public class BreastQuadrants  extends StackPane
{
	protected Logger log = LoggerFactory.getLogger(getClass());

	// 縦並び、横並びの時の画像の間のすき間
	public static int ALIGN_GAPX = 5;
	/**
	 * The ALIGN gaps go only between neighbouring views along the alignment axis, so n views add
	 * n-1 gaps; being public, static and mutable, a change affects every instance at its next
	 * snapshot.
	 */
	public static int ALIGN_GAPY = 5;

	// 表示画像との枠とのすき間
	public static int BOUND_GAPX = 5;
	/**
	 * The BOUND gaps are a margin on both sides of the whole canvas, so the canvas is the content
	 * size plus twice each value.
	 */
	public static int BOUND_GAPY = 5;

	// 元となる画像
	protected BufferedImage base = null;

	// 反転設定
	protected BooleanProperty inverse = new SimpleBooleanProperty( false );
	/**
	 * Kept in step with inverse only by setInverse: black when inverted, white otherwise; snapshot
	 * fills the whole canvas with it before drawing any view.
	 */
	protected  Color backColor = new Color(255, 255, 255 );

	// 表示するタイプの指定（正面、側面、その他）
	// 複数の選択、組み合わせが可能
	List<QuadrantsType> types = new ArrayList<>();

	// 複数の場合の並び順のタイプ
	QuadrantsAlign alignment = QuadrantsAlign.horizontal;
	
	// 表示タイプの指定ののタイプ（全体、現在選択されているもの、マスごと）
	QuadrantsDisplay display_type = QuadrantsDisplay.all;

	/**
	 * Passed to every view; mass colors each ellipse by the item's own segmentation color, and any
	 * other value uses the category color of the item's mass (see updateColor).
	 */
	QuadrantsColor display_color = QuadrantsColor.mass;
	
	/**
	 * Compared by reference with each drawn item; a match gets the enlarged black halo in
	 * drawSegmentation.
	 */
	Seg3DItem focused = null;

	// 表示用
	ImageView iv = new ImageView();

	// 表示タイプのクリア
	//
	public void clearTypes()
	{
		// Does not redraw, so the pane keeps its old image until updateBreastImages runs.
		types.clear();
	}

	// 表示タイプの追加
	public void addType( QuadrantsType type )
	{
		// The list allows duplicates, so adding a type twice draws that view twice.
		types.add( type );
		updateBreastImages();
	}

	// 表示タイプの削除
	public void removeType( QuadrantsType type )
	{
		if( hasType(type) ) {
			// List.remove takes out only the first occurrence of a duplicated type.
			types.remove( type );
			updateBreastImages();
		}
	}

	// 登録されているか
	public boolean hasType( QuadrantsType type )
	{
		return( types.contains( type ) );
	}
	
	// 反転表示の取得
	public boolean  getInverse()
	{
		return( inverse.get() );
	}
	
	// 反転表示の指定
	public void setInverse( boolean inverse )
	{
		this.inverse.set( inverse );
		
		// Only the canvas background flips here; the view crops are inverted per view in
		// setBreastImage, and both follow this flag on the redraw below.
		if( inverse ) {
			backColor = new Color(0, 0, 0 );
		}
		else {
			backColor = new Color(255, 255, 255 );
		}
		updateBreastImages();
	}

	// 並び順の取得
	public QuadrantsAlign getQuadrantsAlignment()
	{
		return( alignment );
	}

	// 並び順の指定
	//
	public void setQuadrantsAlignment( QuadrantsAlign alignment )
	{
		// Only stored; the new layout appears at the next updateBreastImages call.
		this.alignment = alignment;	
	}

	// 表示タイプの取得
	public QuadrantsDisplay  getDisplay_type()
	{
		return display_type;
	}
	
	// 表示タイプの指定
	public void setDisplay_type(QuadrantsDisplay display_type)
	{
		// Only stored; getBreastImage uses it at the next updateBreastImages call.
		this.display_type = display_type;
	}

	public QuadrantsColor getDisplay_color()
	{
		return( display_color );
	}
	
	public void setDisplay_color( QuadrantsColor display_color )
	{
		// Only stored, like the display type; it reaches the views at the next snapshot.
		this.display_color = display_color;
	}

	// フォーカスのつけられたアイテムの指定
	public void setFocusedItem( Seg3DItem item )
	{
		// Null clears the focus; the redraw moves the halo to the new item.
		focused = item;
		updateBreastImages();
	}

	// フォーカスのつけられたアイテムの取得
	public Seg3DItem  getFocusedItem()
	{
		return( focused );
	}
	

	// コンストラクタ
	//
	public BreastQuadrants()
	{
		// With the ratio kept, the fit width and height set in updateIVSize act as bounds, not a
		// stretch.
		iv.setPreserveRatio( true );

		this.getChildren().add( iv  );
		StackPane.setAlignment(iv, Pos.CENTER );

		// Refits on each layout change; zero sizes, as before the first layout pass, are ignored
		// inside updateIVSize.
		layoutBoundsProperty().addListener(( observable, oldValue, newValue ) -> {
			double w = newValue.getWidth();
			double h = newValue.getHeight();
			updateIVSize( w, h );
        } );

		// Loaded once per pane and shared by every view built in snapshot; if reading fails, the
		// error is printed and logged and base stays null.
		URL basePath = getClass().getResource("/res/img/breast_shape.png" );
		log.trace( "breast base image path = {}", basePath );
		try {
			base = ImageIO.read( basePath );
		} catch (Exception e) {
			e.printStackTrace();
			log.trace( "breast base image loading exception", e );
		}	   
	}

	// イメージをBufferedImageとして取得
	//
	public BufferedImage  snapshot()
	{
		// Two passes: the first builds one view per entry in types and sums the canvas size, the
		// second draws each view at a running offset. Example, horizontal with front (621x176)
		// then side (359x249): width 621+5+359+2*5 = 995, height max(176,249)+2*5 = 259.
		int	nTotalWidth  = 0;
		int nTotalHeight = 0;

		List<BreastImage> images = new ArrayList<>();

		// Views are rebuilt on each call, so every snapshot reads the current color mode, focus,
		// inverse flag and Seg3DSet contents.
		for( QuadrantsType type : types ) {
			BreastImage  img = null;

			switch( type ) {
			case  front:
				img = new BreastFront(display_color, base, focused, inverse.get() );
				break;
			case  side:
				img = new BreastSide(display_color, base, focused, inverse.get() );
				break;
			case  mlo_front:	
				img = new BreastMloFront(display_color, base, focused, inverse.get() );
				break;
			case  mlo_side:
				img = new BreastMloSide(display_color, base, focused, inverse.get() );
				break;
			default:
				// A type without a case here adds neither size nor a gap and is not drawn.
				continue;
			}

			if( alignment == QuadrantsAlign.horizontal ) {
				// The gap is added before every view except the first.
				if( images.size() != 0 ) {
					nTotalWidth += ALIGN_GAPX;
				}		
				nTotalWidth += img.width;
				nTotalHeight = Math.max( nTotalHeight , img.height);
			}
			else {
				if( images.size() != 0 ) {
					nTotalHeight += ALIGN_GAPY;
				}		
				nTotalHeight += img.height;
				nTotalWidth = Math.max( nTotalWidth , img.width);
			}
			images.add(  img );
		}
		
		nTotalWidth  += BOUND_GAPX * 2;
		nTotalHeight += BOUND_GAPY * 2;

		// With no types the canvas is only the margins, 10x10 with the default gaps, filled with
		// backColor.
		BufferedImage  canvas = new BufferedImage( nTotalWidth, nTotalHeight, BufferedImage.TYPE_INT_RGB );
		Graphics2D  graphics = canvas.createGraphics();

		graphics.setColor( backColor );
		graphics.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );

		// calX and calY start at the top-left margin and advance by view size plus gap after each
		// draw.
		int calX = BOUND_GAPX;
		int calY = BOUND_GAPY;
				
		for( BreastImage image : images ) {
			int  offsetx = 0;
			int  offsety = 0;
			if( alignment == QuadrantsAlign.horizontal ) {
				offsetx = 0;
				// Centers the view across the row height: front in the example above gets
				// (259-10-176)/2 = 36.5, truncated to 36.
				offsety = (int) ((nTotalHeight - BOUND_GAPY *2 - image.height) / 2.0);
			}
			else if( alignment == QuadrantsAlign.vertical ) {
				offsetx = (int) ((nTotalWidth - BOUND_GAPX *2 - image.width) / 2.0);
				offsety = 0;	
			}
			// The width and height passed are the view's own size, which equals its crop, so
			// drawBreastImage draws it unscaled.
			image.drawBreastImage( display_type, canvas,  calX + offsetx, calY + offsety, image.width, image.height );
		
			if( alignment == QuadrantsAlign.horizontal ) {
				calX += image.width + ALIGN_GAPX;
			}
			else if( alignment == QuadrantsAlign.vertical ) {
				calY += image.height+ ALIGN_GAPY;
			}
		}
		
		return( canvas );
	}

	// 表示するイメージの変更
	public void updateBreastImages()
	{
		// Builds a new canvas on each call; passing null lets SwingFXUtils allocate a new FX
		// image.
		iv.setImage( SwingFXUtils.toFXImage( snapshot(),  null ) );
		// Uses the pane's current size; before the first layout it is zero, and fitting waits for
		// the layout listener.
		updateIVSize( getWidth(), getHeight() );
	}

	// ImageViewの画像サイズの変更
	protected void updateIVSize( double w, double h ) 
	{
		// Zero or negative sizes would set a zero fit and hide the image, so they are skipped.
		if( w <= 0 || h <= 0 ) {
			return;
		}

		iv.setFitWidth( w );
		iv.setFitHeight( h );

		// ratio and vR are height over width for the pane and the image; both branches give a
		// viewport covering the whole image, since iw*vR = ih and ih/vR = iw.
		double ratio = h / w;
		
		Image image = iv.getImage();

		if( image != null ) {
			double ih = image.getHeight();
			double iw = image.getWidth();

			double vR = ih/iw;

			iv.setViewport(  ratio < vR ? new Rectangle2D(0, 0, iw, iw*vR) : new Rectangle2D(0, 0, ih/vR, ih)  );
		}
	}  

	///////////////////////////////////////////////////////////////////////////////////////////
	//表示する乳房画像の種類
	public enum QuadrantsType {
		/**
		 * Each constant maps to one view subclass in snapshot.
		 */
		front,
		side,
		mlo_front,
		mlo_side
	}

	//表示する乳房画像の表示の方法
	public enum QuadrantsDisplay
	{
		/**
		 * all draws every item of every segmentation, current only each segmentation's current
		 * item, and mass only items linked from the mass list; see getBreastImage.
		 */
		all,
		current,
		mass
	}

	public enum QuadrantsColor
	{
		/**
		 * Selects the color source in updateColor.
		 */
		mass,
		category
	}

	//縦並び、横並び
	public enum QuadrantsAlign {
		horizontal,
		vertical
	}

	/////////////////////////////////////////////////////
	/// Breast Image
	
	// 乳房画像表示の基底クラス
	// 
	abstract class BreastImage 
	{ 	
		/**
		 * The ordinals of R and L index every per-side array. A BreastImage is built once per
		 * snapshot for each type and holds its cropped background plus per-side pixel rectangles
		 * inside that crop.
		 */
		enum RL { R, L };
		
		QuadrantsType  type = null;

		QuadrantsColor colortype = null;

		BufferedImage background  = null;  // 元となる画像

		boolean bInverse = false;  // 画像の反転設定

		Pt[]  nipplePos = null;	   // 乳頭位置（右、左）
		/**
		 * Filled by each subclass's setBreastImage in background pixels; drawSegmentation maps
		 * normalized positions into the breastRc entry of the item's side.
		 */
		Rc[]  breastRc  = null;	   // 乳房範囲（右、左）

		Seg3DItem  focused = null;

		/**
		 * Set to the crop size in setBreastImage; snapshot uses these for layout.
		 */
		int width  = 0;            // 画像情報
		int height = 0;

		/**
		 * Set by updateColor just before each ellipse is drawn; null means outlines are drawn
		 * instead of fills.
		 */
		Color segColor = null;
		Color focusedColor = Color.BLACK;
		
		/**
		 * Halo growth as a fraction of the side's breast rectangle, added to the ellipse size on
		 * each axis.
		 */
		double focusedWidth = 0.05;
		
		// コンストラクタ
		public BreastImage( QuadrantsType type, QuadrantsColor colortype, BufferedImage base, Seg3DItem focusedItem, boolean bInverse )
		{
			this.type = type;
			this.colortype = colortype;
			this.bInverse = bInverse;

			// init must run first, because setBreastImage writes into the arrays it allocates;
			// focused is assigned after it, because init resets it to null.
			init();

			focused = focusedItem;

			setBreastImage( base );
		}
		
		// 初期化
		protected void init()
		{
			nipplePos = new Pt[ RL.values().length ];
			breastRc = new Rc[ RL.values().length ];
			
			for( int n = 0; n < RL.values().length; n++ ) {
				nipplePos[n] = new Pt();
				breastRc[n] = new Rc( 0.0, 0.0, 0.0, 0.0 );
			}

			focused = null;
		}

		// 乳房画像の設定 型ごとのインプリメント
		//
		public abstract boolean  setBreastImage( BufferedImage base );

		// 乳房のマスク位置の計算
		//
		protected abstract void  calcSegmentation( Graphics g, Enums.MGViewPosition type,  Seg3DItem item );


		// 変換された乳房画像を取得
		//
		public BufferedImage getBreastImage( QuadrantsDisplay display_type )
		{
			BufferedImage bi = ImgProc.copyImage( background );
		
			Graphics g = bi.getGraphics();

			// Keys and items are read from the Seg3DSet singleton at draw time; the view position
			// in each key picks the side and the axis mapping in calcSegmentation.
			Set<SegKey> keys =  Seg3DSet.getInstance().getAllKey();

			switch( display_type ) {
			case  current:
				{
					for( SegKey key : keys ) {
						Optional<Seg3D>  seg = Seg3DSet.getInstance().get( key );
						// The null check and isEmpty both skip a key that has no segmentation.
						if( seg != null && !seg.isEmpty() ) {
							Seg3DItem  item = seg.get().getCurItem();
							// A segmentation with no current item adds nothing.
							if( item == null ) {
								continue;
							}
							calcSegmentation( g, key.getType(), item );
						}
					}
					break;
				}

			case mass:
				{
					// Walks the mass list in order and finds each mass's item by its key and id; a
					// mass whose item is not found is skipped.
					ObservableList<Mass3DModel> massset = Seg3DSet.getInstance().getMass();

					for( int n = 0; n < massset.size(); n++ ) {
						Mass3DModel mass = massset.get( n );
						Optional<Seg3D>  seg = Seg3DSet.getInstance().get( mass.getSegKey() );
						if( seg != null && !seg.isEmpty() ) {
							Seg3DItem  item =  seg.get().findItem( mass.getSegID() );
							if( item != null ) {
								calcSegmentation( g, mass.getSegKey().getType(), item );
							}
						}
					}
					break;
				}

			default:
				{
					// Default case, reached by all: every non-null item of every segmentation is
					// drawn in iteration order, and later filled ellipses cover earlier ones.
					for( SegKey key : keys ) {
						Optional<Seg3D>  seg = Seg3DSet.getInstance().get( key );
						if( seg != null && !seg.isEmpty() ) {
							for( Seg3DItem  item : seg.get().getAllItems() ) {
								if( item == null ) {
									continue;
								}
								calcSegmentation( g, key.getType(), item );
							}
						}
					}
					break;
				}
			} // switch

			return( bi );
		}


		//  キャンバスの指定位置に描画する
		//
		public void  drawBreastImage( QuadrantsDisplay display_type,
				BufferedImage canvas, int x, int y, int w, int h )
		{
			BufferedImage bi = getBreastImage( display_type );
			
			int  ow = bi.getWidth();
			int  oh = bi.getHeight();

			Graphics2D g = canvas.createGraphics();

			// Fits bi into w x h keeping its aspect: clamp width first, then height, then center.
			// Example ow=621, oh=176 into w=300, h=200 gives nw=300, nh=300*176/621 = 85 by
			// integer division, offsety=(200-85)/2 = 57.
			int nw = w;
			int nh = h;

			if( ow > w ) {
				nw = w;
				nh = nw * oh /ow; 
			}

			if( nh > h ) {
				nh = h;
				nw = nh * ow / oh;
			}

			int  offsetx = (w - nw) / 2;
			int  offsety = (h - nh) / 2;

			g.drawImage( bi, x + offsetx,        y + offsety, 
			                 x + offsetx + nw,   y + offsety + nh,
					0, 0,  ow, oh, null );

			g.dispose();	
		}


		// セグメントのカラー変換
		//
		protected void updateColor( Seg3DItem  item )
		{
			javafx.scene.paint.Color orgCol = null;
			
			// Any color type other than mass goes through item.getMass(), so category coloring
			// reads the category color of the item's mass.
			switch( colortype )
			{
			case mass:
				orgCol = item.getSegmentationColor();
				break;
			default:
				orgCol = item.getMass().getModifiableCategory().getColor();
				break;
			}

			if( orgCol == null ) {
				segColor = null;
				return;
			}
			// FX components run from 0 to 1; scaling by 255 and truncating gives AWT values, so
			// 0.5 becomes 127.
			segColor = new Color( (int)(orgCol.getRed()  *255),
					     (int)(orgCol.getGreen()*255),
					     (int)(orgCol.getBlue() *255)  );
		}

		// セグメントを描画
		//
		protected void drawSegmentation(  Graphics g, RL rl, double centerx, double centery,  double sizex, double sizey, boolean bfocused )
		{
			// centerx and centery arrive as fractions across the item's breast bounds, and the
			// sizes as fractions of their extents; here they become pixels inside this side's
			// breastRc. Example, front R (x 51, w 237): centerx 0.5 gives 51+118.5 = 169.5, and
			// sizex 0.1 gives 23.7 px.
			centerx = centerx * breastRc[ rl.ordinal() ].w + breastRc[ rl.ordinal() ].x;
			centery = centery * breastRc[ rl.ordinal() ].h + breastRc[ rl.ordinal() ].y;
			
			sizex *= breastRc[ rl.ordinal() ].w;
			sizey *= breastRc[ rl.ordinal() ].h;

			double topleftx = centerx - sizex * 0.5;
			double toplefty = centery - sizey * 0.5;

			Graphics2D g2 = (Graphics2D)g;
			
			// 描画の実行　フォーカス
			if( bfocused ) {
				
				// The halo is drawn first and larger, so the segment drawn below covers its middle
				// and leaves a ring. Front R: 0.05*237 = 11.85 px wider, about 5.9 px on each
				// side.
				double focused_sizex = sizex + ( focusedWidth * breastRc[ rl.ordinal() ].w );
				double focused_sizey = sizey + ( focusedWidth * breastRc[ rl.ordinal() ].h );

				double focused_topleftx = centerx - focused_sizex * 0.5;
				double focused_toplefty = centery - focused_sizey * 0.5;
		
				g2.setPaint( focusedColor );
				// The halo follows the segment style: an uncolored segment gets a black outline
				// ring, and a colored one a solid black disc behind it.
				if( segColor == null ) {
					g2.setStroke( new BasicStroke( 1.5f ) );
					g2.draw( new Ellipse2D.Double( focused_topleftx,  focused_toplefty, focused_sizex, focused_sizey ) );
				}
				else {
					g2.setStroke( new BasicStroke( 0.5f ) );
					g2.fill( new Ellipse2D.Double( focused_topleftx,  focused_toplefty, focused_sizex, focused_sizey ) );
				}
			}
			
			
			// Drawn after the halo so it stays on top.
			if( segColor == null ) {
				g2.setPaint( Color.DARK_GRAY );
				g2.setStroke( new BasicStroke( 1.5f ) );
				g2.draw( new Ellipse2D.Double( topleftx,  toplefty, sizex, sizey ) );
			}
			else {
				g2.setPaint( segColor );
				g2.setStroke( new BasicStroke( 0.5f ) );
				g2.fill( new Ellipse2D.Double( topleftx,  toplefty, sizex, sizey ) );
			}		
		} 

	};
	
	

	////////////////////////////////////////////////////////////////////////
	class BreastFront extends BreastImage				
	{
		// 脇の部分の範囲 
		protected Rc[]  axillaRc = null; // （右、左）
		
		// コンストラクタ
		public BreastFront( QuadrantsColor colortype, BufferedImage base, Seg3DItem focusedItem, boolean bInverse )
		{
			// Front view with both sides in one crop; init is extended so that axillaRc is
			// allocated before setBreastImage writes into it.
			super( QuadrantsType.front, colortype, base, focusedItem, bInverse );
		}

		// 初期化
		@Override
		protected void init() 
		{
			super.init();
			
			axillaRc = new Rc[ RL.values().length ];
			for( int n = 0; n < RL.values().length; n++ ) {
				axillaRc[n] = new Rc( 0.0, 0.0, 0.0, 0.0 );
			}
		}

		// 乳房画像の設定
		//
		@Override
		public boolean  setBreastImage( BufferedImage base )
		{
			// 元画像から正面の乳房画像を切り出す
			background = base.getSubimage( 105,  24,  621,  176 );
			// Inversion touches only the pixels; the fixed positions below stay valid either way.
			if( bInverse ) {
				background = ImgProc.invert( background );
			}			

			// Fixed pixel positions inside the cropped background, with the R entries in the left
			// half and the L entries in the right; ellipse placement reads breastRc.
			nipplePos[ RL.R.ordinal() ].x = 169;
			nipplePos[ RL.R.ordinal() ].y = 97;
			
			breastRc[ RL.R.ordinal() ].x =  51;
			breastRc[ RL.R.ordinal() ].y =  38;
			breastRc[ RL.R.ordinal() ].w = 237;
			breastRc[ RL.R.ordinal() ].h = 114;

			axillaRc[ RL.R.ordinal() ].x =  19;
			axillaRc[ RL.R.ordinal() ].y =  17;
			axillaRc[ RL.R.ordinal() ].w = 102;
			axillaRc[ RL.R.ordinal() ].h =  69;

			nipplePos[ RL.L.ordinal() ].x = 455;
			nipplePos[ RL.L.ordinal() ].y =  97;
			
			breastRc[ RL.L.ordinal() ].x = 335;
			breastRc[ RL.L.ordinal() ].y = 38;
			breastRc[ RL.L.ordinal() ].w = 237;
			breastRc[ RL.L.ordinal() ].h = 114;

			axillaRc[ RL.L.ordinal() ].x = 503;
			axillaRc[ RL.L.ordinal() ].y =  17;
			axillaRc[ RL.L.ordinal() ].w = 102;
			axillaRc[ RL.L.ordinal() ].h =  69;

			// snapshot reads these as the view's size for layout and centering.
			width =  background.getWidth();
			height = background.getHeight();

			return( true );
		}

		//  マスクの位置の計算
		//
		@Override
		protected void calcSegmentation( Graphics g, Enums.MGViewPosition type, Seg3DItem item )
		{
			// Dispatches by view position; a position that is none of CC, AP or MLO draws nothing.
			if( type.isCC() ) { 		
				calcCCSegmentation(g, type, item ); 
			}
			else if( type.isAP() ) {
				calcAPSegmentation(g, type, item ); 
			}
			else if( type.isMLO() ) {
				calcMLOSegmentation(g, type, item );
			}
		}

		/**
		 * Maps the center's axis 2 to x and axis 1 to y, each as a fraction of the matching pair
		 * in the six-value bounds (start at the even index, end at the odd). Example: center[2]=30
		 * with bounds[4..5]=0..60 gives x=0.5.
		 */
		protected void  calcCCSegmentation( Graphics g, Enums.MGViewPosition type, Seg3DItem item)
		{
			if( !type.isCC() ) { 
				return; 
			}

			RL  rl = type.isLeft() ?  RL.L : RL.R;

			double[]  centerPt = item.getCenter();
			double[]  bounds   = item.getBreastBound();
			// Items without breast bounds are skipped, as in every calc method here.
			if( bounds == null ) {
				return;
			}
			// The ellipse diameter is the mean of the long and short axes, normalized by each
			// extent separately, so it is drawn elliptical when the two extents differ.
			double    size = 0.5 * ( item.getLongAxis() + item.getShortAxis() );

			// Checked only when assertions are enabled; a zero extent divides by zero in double
			// arithmetic, giving Infinity or NaN rather than an exception.
			assert(  centerPt.length == 3 );
			assert(  bounds.length == 6   );

			Pt calcSeg = new Pt();
			// 最大最小の値より比率を出す
			{
				calcSeg.x = ( centerPt[2] - bounds[4] ) / ( bounds[5] - bounds[4] );
				calcSeg.y = ( centerPt[1] - bounds[2] ) / ( bounds[3] - bounds[2] );		
			}

			double  calc_size_x = size / ( bounds[5] - bounds[4] );
			double  calc_size_y = size / ( bounds[3] - bounds[2] );

			updateColor( item );
			drawSegmentation( g, rl, calcSeg.x, calcSeg.y,  calc_size_x, calc_size_y, item == focused );
		}

		
		/**
		 * AP in the front view: axis 0 to x and axis 2 to y, with no mirroring.
		 */
		protected void  calcAPSegmentation( Graphics g, Enums.MGViewPosition type, Seg3DItem item)
		{
			if( !type.isAP() ) { 
				return; 
			}

			RL  rl = type.isLeft() ?  RL.L : RL.R;

			double[]  centerPt = item.getCenter();
			double[]  bounds   = item.getBreastBound();
			if( bounds == null ) {
				return;
			}
			double    size = 0.5 * ( item.getLongAxis() + item.getShortAxis() );

			assert(  centerPt.length == 3 );
			assert(  bounds.length == 6   );

			Pt calcSeg = new Pt();
			// 最大最小の値より比率を出す
			{
				calcSeg.x = ( centerPt[0] - bounds[0] ) / ( bounds[1] - bounds[0] );
				calcSeg.y = ( centerPt[2] - bounds[4] ) / ( bounds[5] - bounds[4] );		
			}

			double  calc_size_x = size / ( bounds[1] - bounds[0] );
			double  calc_size_y = size / ( bounds[5] - bounds[4] );

			updateColor( item );
			drawSegmentation( g, rl, calcSeg.x, calcSeg.y,  calc_size_x, calc_size_y,  item == focused );
		}

		
		/**
		 * MLO in the front view: axis 1 to x and axis 2 to y, with no mirroring.
		 */
		protected void  calcMLOSegmentation( Graphics g, Enums.MGViewPosition type, Seg3DItem item)
		{
			if( !type.isMLO() ) { 
				return; 
			}

			RL  rl = type.isLeft() ?  RL.L : RL.R;

			double[]  centerPt = item.getCenter();
			double[]  bounds   = item.getBreastBound();
			if( bounds == null ) {
				return;
			}
			double    size = 0.5 * ( item.getLongAxis() + item.getShortAxis() );

			assert(  centerPt.length == 3 );
			assert(  bounds.length == 6   );

			Pt calcSeg = new Pt();
			// 最大最小の値より比率を出す
			{
				calcSeg.x = ( centerPt[1] - bounds[2] ) / ( bounds[3] - bounds[2] );
				calcSeg.y = ( centerPt[2] - bounds[4] ) / ( bounds[5] - bounds[4] );		
			}

			double  calc_size_x = size / ( bounds[3] - bounds[2] );
			double  calc_size_y = size / ( bounds[5] - bounds[4] );

			updateColor( item );
			drawSegmentation( g, rl, calcSeg.x, calcSeg.y,  calc_size_x, calc_size_y, item == focused );
		}


	}

	
	////////////////////////////////////////////////////////////////////////
	class BreastSide extends BreastImage					
	{
		// コンストラクタ
		public BreastSide( QuadrantsColor colortype, BufferedImage base, Seg3DItem focusedItem, boolean bInverse )
		{
			// Side view; its calcSegmentation dispatches only CC and AP positions, and the
			// mirroring side differs by position.
			super( QuadrantsType.side, colortype, base, focusedItem, bInverse );
		}


		// 乳房画像の設定
		//
		@Override
		public boolean  setBreastImage( BufferedImage base )
		{
			// 元画像から側面の乳房画像を切り出す
			background = base.getSubimage( 237, 225, 359,  249 );

			if( bInverse ) {
				background = ImgProc.invert( background );
			}			

			nipplePos[ RL.R.ordinal() ].x = 29;
			nipplePos[ RL.R.ordinal() ].y = 128;
			
			breastRc[ RL.R.ordinal() ].x =  30;
			breastRc[ RL.R.ordinal() ].y =  12;
			breastRc[ RL.R.ordinal() ].w = 121;
			breastRc[ RL.R.ordinal() ].h = 224;

			nipplePos[ RL.L.ordinal() ].x = 331;
			nipplePos[ RL.L.ordinal() ].y = 128;
			
			breastRc[ RL.L.ordinal() ].x = 209;
			breastRc[ RL.L.ordinal() ].y = 12;
			breastRc[ RL.L.ordinal() ].w = 121;
			breastRc[ RL.L.ordinal() ].h = 224;

			width =  background.getWidth();
			height = background.getHeight();

			return( true );
		}


		//  マスクの位置の計算
		//
		@Override
		protected void calcSegmentation( Graphics g, Enums.MGViewPosition type, Seg3DItem item )
		{
			// MLO positions draw nothing in this view.
			if( type.isCC() ) { 		
				calcCCSegmentation(g, type, item ); 
			}
			else if( type.isAP() ) {
				calcAPSegmentation(g, type, item ); 
			}
		}

		protected void  calcCCSegmentation( Graphics g, Enums.MGViewPosition type, Seg3DItem item)
		{
			if( !type.isCC() ) { 
				return; 
			}

			RL  rl = type.isLeft() ?  RL.L : RL.R;

			double[]  centerPt = item.getCenter();
			double[]  bounds   = item.getBreastBound();
			if( bounds == null ) {
				return;
			}
			double    size = 0.5 * ( item.getLongAxis() + item.getShortAxis() );

			assert(  centerPt.length == 3 );
			assert(  bounds.length == 6   );

			Pt calcSeg = new Pt();
			// 最大最小の値より比率を出す
			{
				// CC in the side view: axis 0 to x and axis 1 to y.
				calcSeg.x = ( centerPt[0] - bounds[0] ) / ( bounds[1] - bounds[0] );
				calcSeg.y = ( centerPt[1] - bounds[2] ) / ( bounds[3] - bounds[2] );		
			}

			double  calc_size_x = size / ( bounds[1] - bounds[0] );
			double  calc_size_y = size / ( bounds[3] - bounds[2] );
			
			// 画像化したときの鏡像処理（右向き）
			if ( rl ==  RL.R ) {
				// Mirrors the horizontal fraction for the right side: 0.2 becomes 0.8 before it is
				// mapped into breastRc.
				calcSeg.x = 1 - calcSeg.x;
			}

			updateColor( item );
			drawSegmentation( g, rl, calcSeg.x, calcSeg.y, calc_size_x, calc_size_y,  item == focused );
		}

		protected void  calcAPSegmentation( Graphics g, Enums.MGViewPosition type, Seg3DItem item)
		{
			if( !type.isAP() ) { 
				return; 
			}

			RL  rl = type.isLeft() ?  RL.L : RL.R;

			double[]  centerPt = item.getCenter();
			double[]  bounds   = item.getBreastBound();
			if( bounds == null ) {
				return;
			}
			double    size = 0.5 * ( item.getLongAxis() + item.getShortAxis() );

			assert(  centerPt.length == 3 );
			assert(  bounds.length == 6   );

			// 最大最小の値より比率を出す
			Pt calcSeg = new Pt();
			
			// AP in the side view: axis 1 to x and axis 2 to y, mirrored for the right side as in
			// CC.
			calcSeg.x = ( centerPt[1] - bounds[2] ) / ( bounds[3] - bounds[2] );
			calcSeg.y = ( centerPt[2] - bounds[4] ) / ( bounds[5] - bounds[4] );		

			double  calc_size_x = size / ( bounds[3] - bounds[2] );
			double  calc_size_y = size / ( bounds[5] - bounds[4] );
			
			// 画像化したときの鏡像処理（右向き）
			if ( rl ==  RL.R ) {
				calcSeg.x = 1 - calcSeg.x;
			}

			updateColor( item );
			drawSegmentation( g, rl, calcSeg.x, calcSeg.y, calc_size_x, calc_size_y,  item == focused );
		}
		
		protected void  calcMLOSegmentation( Graphics g, Enums.MGViewPosition type, Seg3DItem item)
		{
			if( !type.isMLO() ) { 
				return; 
			}

			RL  rl = type.isLeft() ?  RL.L : RL.R;

			double[]  centerPt = item.getCenter();
			double[]  bounds   = item.getBreastBound();
			if( bounds == null ) {
				return;
			}
			double    size = 0.5 * ( item.getLongAxis() + item.getShortAxis() );

			assert(  centerPt.length == 3 );
			assert(  bounds.length == 6   );

			// 最大最小の値より比率を出す
			Pt calcSeg = new Pt();
			
			calcSeg.x = ( centerPt[1] - bounds[2] ) / ( bounds[3] - bounds[2] );
			calcSeg.y = ( centerPt[2] - bounds[4] ) / ( bounds[5] - bounds[4] );		

			double  calc_size_x = size / ( bounds[3] - bounds[2] );
			double  calc_size_y = size / ( bounds[5] - bounds[4] );
			
			// 画像化したときの鏡像処理
			if ( rl ==  RL.L ) {
				// Here the left side is mirrored, unlike CC and AP.
				calcSeg.x = 1 - calcSeg.x;
			}

			updateColor( item );
			drawSegmentation( g, rl, calcSeg.x, calcSeg.y, calc_size_x, calc_size_y,  item == focused );
		}
		

	}

	////////////////////////////////////////////////////////////////////////
	class BreastMloFront extends BreastImage					
	{
		// 脇の部分の範囲 
		protected Rc[]  axillaRc = null; // （右、左）

		// マスクの位置を計算するためのMLOの変換比率
		protected double slope = 4.0;
		
		// コンストラクタ
		public BreastMloFront( QuadrantsColor colortype, BufferedImage base, Seg3DItem focusedItem, boolean bInverse )
		{
			// MLO front view; only MLO positions are drawn, with axis 1 to x and axis 2 to y
			// before the shear below.
			super( QuadrantsType.mlo_front, colortype, base, focusedItem, bInverse );
		}

		// 初期化
		@Override
		protected void init() 
		{
			super.init();
			
			axillaRc = new Rc[ BreastImage.RL.values().length ];
			for( int n = 0; n < BreastImage.RL.values().length; n++ ) {
				axillaRc[n] = new Rc( 0.0, 0.0, 0.0, 0.0 );
			}
		}

		// 乳房画像の設定
		//
		@Override
		public boolean  setBreastImage( BufferedImage base )
		{
			// 元画像からMLO正面の乳房画像を切り出す
			background = base.getSubimage( 157,  483,  506,  309 );

			if( bInverse ) {
				background = ImgProc.invert( background );
			}			

			nipplePos[ RL.R.ordinal() ].x = 141;
			nipplePos[ RL.R.ordinal() ].y = 166;
			
			breastRc[ RL.R.ordinal() ].x =  66;
			breastRc[ RL.R.ordinal() ].y =  43;
			breastRc[ RL.R.ordinal() ].w =  86;
			breastRc[ RL.R.ordinal() ].h = 241;

			axillaRc[ RL.R.ordinal() ].x =  22;
			axillaRc[ RL.R.ordinal() ].y =  17;
			axillaRc[ RL.R.ordinal() ].w =  58;
			axillaRc[ RL.R.ordinal() ].h = 141;

			nipplePos[ RL.L.ordinal() ].x = 362;
			nipplePos[ RL.L.ordinal() ].y = 161;
			
			breastRc[ RL.L.ordinal() ].x = 290;
			breastRc[ RL.L.ordinal() ].y = 38;
			breastRc[ RL.L.ordinal() ].w = 86;
			breastRc[ RL.L.ordinal() ].h = 241;

			axillaRc[ RL.L.ordinal() ].x = 422;
			axillaRc[ RL.L.ordinal() ].y =  12;
			axillaRc[ RL.L.ordinal() ].w =  58;
			axillaRc[ RL.L.ordinal() ].h = 141;

			width =  background.getWidth();
			height = background.getHeight();

			return( true );
		}

		//  マスクの位置の計算
		//
		@Override
		protected void calcSegmentation( Graphics g, Enums.MGViewPosition type, Seg3DItem item )
		{
			// Non-MLO positions draw nothing in this view.
			if( !type.isMLO() ) { 
				return; 
			}

			RL  rl = type.isLeft() ?  RL.L : RL.R;

			double[]  centerPt = item.getCenter();
			double[]  bounds   = item.getBreastBound();
			if( bounds == null ) {
				return;
			}
			double    size = 0.5 * ( item.getLongAxis() + item.getShortAxis() );

			assert(  bounds != null );
			assert(  centerPt.length == 3 );
			assert(  bounds.length == 6   );

			Pt calcSeg = new Pt();
			// 最大最小の値より比率を出す
			{
				calcSeg.x = ( centerPt[1] - bounds[2] ) / ( bounds[3] - bounds[2] );
				calcSeg.y = ( centerPt[2] - bounds[4] ) / ( bounds[5] - bounds[4] );		
			}

			// マスクのサイズの計算
			double  calc_size_x = size / ( bounds[3] - bounds[2] );
			double  calc_size_y = size / ( bounds[5] - bounds[4] );

			// Shears x by y divided by slope (4.0): right moves by +y/4 and left by -y/4, so at
			// y=0.8 x moves 0.2; the result can leave the 0 to 1 range, and the ellipse then lands
			// outside breastRc.
			if( rl == RL.R ) {
				// 位置の修正 R
				calcSeg.x = calcSeg.x + ( calcSeg.y / slope );
			}
			else if( rl == RL.L ) { 
				// 位置の修正 L
				calcSeg.x = calcSeg.x - ( calcSeg.y / slope );
			}

			updateColor( item );
			drawSegmentation( g, rl, calcSeg.x, calcSeg.y, calc_size_x, calc_size_y, item == focused );
		}
	}

	////////////////////////////////////////////////////////////////////////
	class BreastMloSide extends BreastImage					
	{
		// コンストラクタ
		public BreastMloSide( QuadrantsColor colortype, BufferedImage base, Seg3DItem focusedItem, boolean bInverse )
		{
			// MLO side view; only MLO positions are drawn, with axis 1 to x, axis 2 to y, and the
			// left side mirrored.
			super( QuadrantsType.mlo_side, colortype, base, focusedItem, bInverse );
		}


		// 乳房画像の設定
		//
		@Override
		public boolean  setBreastImage( BufferedImage base )
		{
			// 元画像からMLO側面の乳房画像を切り出す
			background = base.getSubimage( 255,  829,  324,   280 );

			if( bInverse ) {
				background = ImgProc.invert( background );
			}			

			nipplePos[ RL.R.ordinal() ].x = 23;
			nipplePos[ RL.R.ordinal() ].y = 197;
			
			breastRc[ RL.R.ordinal() ].x =  22;
			breastRc[ RL.R.ordinal() ].y =  12;
			breastRc[ RL.R.ordinal() ].w = 125;
			breastRc[ RL.R.ordinal() ].h = 260;

			nipplePos[ RL.L.ordinal() ].x = 302;
			nipplePos[ RL.L.ordinal() ].y = 197;
			
			breastRc[ RL.L.ordinal() ].x = 177;
			breastRc[ RL.L.ordinal() ].y = 12;
			breastRc[ RL.L.ordinal() ].w = 125;
			breastRc[ RL.L.ordinal() ].h = 260;

			width =  background.getWidth();
			height = background.getHeight();

			return( true );
		}


		//  マスクの位置の計算
		//
		@Override
		protected void calcSegmentation( Graphics g, Enums.MGViewPosition type, Seg3DItem item )
		{
			if( !type.isMLO() ) { 
				return; 
			}

			RL  rl = type.isLeft() ?  RL.L : RL.R;

			double[]  centerPt = item.getCenter();
			double[]  bounds   = item.getBreastBound();
			if( bounds == null ) {
				return;
			}
			double    size = 0.5 * ( item.getLongAxis() + item.getShortAxis() );

			assert(  centerPt.length == 3 );
			assert(  bounds.length == 6   );

			Pt calcSeg = new Pt();
			// 最大最小の値より比率を出す
			{
				calcSeg.x = ( centerPt[1] - bounds[2] ) / ( bounds[3] - bounds[2] );
				calcSeg.y = ( centerPt[2] - bounds[4] ) / ( bounds[5] - bounds[4] );		
			}

			double  calc_size_x = size / ( bounds[3] - bounds[2] );
			double  calc_size_y = size / ( bounds[5] - bounds[4] );

			// 画像化したときの鏡像処理
			if ( rl ==  RL.L ) {
				// On the left, 0.3 becomes 0.7.
				calcSeg.x = 1 - calcSeg.x;
			}

			updateColor( item );
			drawSegmentation( g, rl, calcSeg.x, calcSeg.y,  calc_size_x, calc_size_y, item == focused );
		}


	}
}
