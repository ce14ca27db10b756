102|http://ads.zennevia.com/images/banner.png|http://www.example.com/banner|Banner
