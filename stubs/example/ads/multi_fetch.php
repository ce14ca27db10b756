102|http://ads.zennevia.com/images/banner.png|http://www.example.com/banner|Banner
101||http://www.example.com/coffee|Coffee &amp; cake, only &#65533;2
